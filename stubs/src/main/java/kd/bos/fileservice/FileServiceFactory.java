// Stand-in for the Kingdee Cosmic platform: the file services.
package kd.bos.fileservice;

public class FileServiceFactory {
    public static FileService getAttachmentFileService() {
        return new FileService();
    }
}
