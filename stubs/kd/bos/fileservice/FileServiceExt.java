// Stand-in for the platform's file service paths: a file's real path is the path it is named by.
package kd.bos.fileservice;

public class FileServiceExt {
    public String getRealPath(String path) {
        return path;
    }
}
