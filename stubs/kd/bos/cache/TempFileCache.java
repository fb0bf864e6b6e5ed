// Stand-in for the platform's temporary file cache: temporary files are files of the file service folder.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import kd.bos.fileservice.FileService;

public class TempFileCache {
    public InputStream getInputStream(String url) throws IOException {
        return Files.newInputStream(FileService.resolve(url));
    }
}
