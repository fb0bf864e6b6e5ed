// Stand-in for the platform's note print service: keeps a printed PDF as a temporary file and gives its URL.
package kd.bos.servicehelper.print;

import java.util.UUID;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.fileservice.FileService;

public class NotePrintService {
    public String createPdfUrl(LocaleString name, byte[] pdf) {
        return FileService.url(FileService.store("tempfile/" + name + "-" + UUID.randomUUID() + ".pdf", pdf));
    }
}
