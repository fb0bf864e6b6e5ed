// Stand-in for the base library's attachment files: a file is read from the file service (a stored path or its file: URL).
package kd.tmc.fbp.common.helper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import kd.bos.fileservice.FileService;

public class TmcAttachmentHelper {
    /** The bytes of the file at url, or an empty stream where there is none. */
    public static OutputStream downloadFile(String desPlace, String url) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            Path file = url == null || url.isEmpty() ? null : FileService.resolve(url);
            if (file != null && Files.isRegularFile(file)) {
                out.write(Files.readAllBytes(file));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    /** Writes the downloaded bytes to desPlace; null where nothing was downloaded. */
    public static File getFile(OutputStream out, String url, String desPlace) throws IOException {
        byte[] bytes = ((ByteArrayOutputStream) out).toByteArray();
        if (bytes.length == 0) {
            return null;
        }
        File file = new File(desPlace);
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(bytes);
        }
        return file;
    }
}
