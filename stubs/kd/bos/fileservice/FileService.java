// Stand-in for the platform's file service: files kept in a folder of this machine ("$files" root, target/files by default).
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.db.MemStore;
import kd.bos.fileservice.extension.FileServiceExt;

/**
 * The data file's "$files" section: {"root": folder, "put": {path: source file}}; the files of "put" are copied
 * in when the store first asks for the root. A stored file's URL is the file: URL of its copy.
 */
public class FileService {

    public static synchronized Path root() {
        Object section = MemStore.get().section("files");
        JSONObject files = section instanceof JSONObject ? (JSONObject) section : new JSONObject();
        Path root = Paths.get(files.getString("root") == null ? "target/files" : files.getString("root")).toAbsolutePath();
        if (MemStore.get().section("files:stocked") == null) {
            MemStore.get().putSection("files:stocked", Boolean.TRUE);
            JSONObject put = files.getJSONObject("put");
            try {
                Files.createDirectories(root);
                for (Map.Entry<String, Object> e : (put == null ? new JSONObject() : put).entrySet()) {
                    Path target = file(root, e.getKey());
                    Files.createDirectories(target.getParent());
                    Files.copy(Paths.get(e.getValue().toString()), target, StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return root;
    }

    private static Path file(Path root, String path) {
        return root.resolve(path.replaceFirst("^/+", "")).normalize();
    }

    /** The file: URL of a stored path. */
    public static String url(String path) {
        return file(root(), path).toUri().toString();
    }

    /** The file on this machine of a file: URL or a stored path. */
    public static Path resolve(String pathOrUrl) {
        return pathOrUrl.startsWith("file:") ? Paths.get(URI.create(pathOrUrl)) : file(root(), pathOrUrl);
    }

    /** Stores the bytes at a path, returning the path. */
    public static String store(String path, byte[] bytes) {
        try {
            Path target = file(root(), path);
            Files.createDirectories(target.getParent());
            Files.write(target, bytes);
            return path;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String upload(FileItem item) {
        try (InputStream in = item.getInputStream()) {
            return store(item.getPath(), in.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public InputStream getInputStream(String path) {
        try {
            return Files.newInputStream(resolve(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FileServiceExt getFileServiceExt() {
        return new FileServiceExt();
    }
}
