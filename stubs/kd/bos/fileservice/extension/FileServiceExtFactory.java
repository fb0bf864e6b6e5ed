// Stand-in for the platform's file service extension factory.
package kd.bos.fileservice.extension;

public class FileServiceExtFactory {
    public static FileServiceExt getImageFileServiceExt() {
        return new FileServiceExt();
    }
}
