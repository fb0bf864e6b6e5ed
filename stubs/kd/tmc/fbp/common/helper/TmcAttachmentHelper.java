// Stand-in for the base library's attachment files: a file is read from the local path its url names.
package kd.tmc.fbp.common.helper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

public class TmcAttachmentHelper {
    /** The bytes of the file at url, or an empty stream where there is none. */
    public static OutputStream downloadFile(String desPlace, String url) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (url != null && Files.isRegularFile(Paths.get(url))) {
                out.write(Files.readAllBytes(Paths.get(url)));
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
