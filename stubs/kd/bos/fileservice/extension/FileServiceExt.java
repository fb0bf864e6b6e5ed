// Stand-in for the platform's file service extension: the real location (file: URL) of a stored path.
package kd.bos.fileservice.extension;

import kd.bos.fileservice.FileService;

public class FileServiceExt {
    public String getRealPath(String path) {
        return FileService.url(path);
    }
}
