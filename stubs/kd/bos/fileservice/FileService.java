// Stand-in for the platform's file service.
package kd.bos.fileservice;

public class FileService {
    public FileServiceExt getFileServiceExt() {
        return new FileServiceExt();
    }
}
