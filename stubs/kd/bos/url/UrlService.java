// Stand-in for the platform's URL service: the web address of the host, set by -Dkd.domain.url (this machine by default).
package kd.bos.url;

import kd.bos.fileservice.FileService;

public class UrlService {
    public static String getDomainContextUrl() {
        return System.getProperty("kd.domain.url", "http://localhost:8080/ierp");
    }

    /** The address of a file of the file service: its file: URL on this machine; a full URL stays as it is. */
    public static String getImageFullUrl(String path) {
        return path.matches("^[a-zA-Z]+:.*") ? path : FileService.url(path);
    }
}
