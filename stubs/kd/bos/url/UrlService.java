// Stand-in for the platform's URL service: the web address of the host, set by -Dkd.domain.url (this machine by default).
package kd.bos.url;

public class UrlService {
    public static String getDomainContextUrl() {
        return System.getProperty("kd.domain.url", "http://localhost:8080/ierp");
    }
}
