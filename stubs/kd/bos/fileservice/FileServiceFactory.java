// Stand-in for the platform's file services: files are kept under the path they are named by.
package kd.bos.fileservice;

public class FileServiceFactory {
    public static FileService getAttachmentFileService() {
        return new FileService();
    }
}
