// Stand-in for the platform's file service factory: attachments and images share the folder of this machine.
package kd.bos.fileservice;

public class FileServiceFactory {
    public static FileService getAttachmentFileService() {
        return new FileService();
    }

    public static FileService getImageFileService() {
        return new FileService();
    }
}
