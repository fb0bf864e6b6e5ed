// Stand-in for the image system: a small HTTP server on this machine giving tokens, the receipt scan page URL and receipt images.
package imagesystem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Configured by the data file's "$imagesystem" section:
 * {"url": "http://localhost:PORT/", "clients": {clientId: secret}, "files": {fileId: path}}.
 * It listens on the url's host, a loopback address (this machine only), at the port of the url.
 */
public class ImageSystemServer {
    private final ServerSocket server;
    private final Thread accept;
    private final String base;
    private final JSONObject clients;
    private final JSONObject files;
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    private ImageSystemServer(JSONObject config) throws IOException {
        URI url = URI.create(config.getString("url"));
        InetAddress host = InetAddress.getByName(url.getHost());
        if (!host.isLoopbackAddress()) {
            throw new IllegalArgumentException("the image system stand-in listens on this machine only: " + url);
        }
        this.base = "http://" + url.getHost() + ":" + url.getPort() + "/";
        this.clients = config.getJSONObject("clients") == null ? new JSONObject() : config.getJSONObject("clients");
        this.files = config.getJSONObject("files") == null ? new JSONObject() : config.getJSONObject("files");
        this.server = new ServerSocket();
        this.server.setReuseAddress(true);
        this.server.bind(new InetSocketAddress(host, url.getPort()), 50);
        this.accept = new Thread(this::serve, "image-system");
        this.accept.setDaemon(true);
        this.accept.start();
    }

    /** Starts the server where the data file asks for one, else returns null. */
    public static ImageSystemServer start(Object section) throws IOException {
        return section instanceof JSONObject ? new ImageSystemServer((JSONObject) section) : null;
    }

    /** Closes the port; it is free once the serving thread has left its blocked accept. */
    public void stop() throws IOException, InterruptedException {
        server.close();
        accept.join(10000);
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                socket.setSoTimeout(10000);
                try {
                    handle(socket.getInputStream(), socket.getOutputStream());
                } catch (RuntimeException e) {
                    answer(socket.getOutputStream(), error("1000", "bad request: " + e));
                }
            } catch (IOException e) {
                // closed by stop, or a client gone
            }
        }
    }

    /** One HTTP request: the request line, headers and a body of Content-Length bytes. */
    private void handle(InputStream in, OutputStream out) throws IOException {
        String[] requestLine = line(in).split(" ");
        int length = 0;
        for (String header = line(in); !header.isEmpty(); header = line(in)) {
            if (header.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(header.substring(15).trim());
            }
        }
        byte[] body = in.readNBytes(length);
        String[] target = requestLine[1].split("\\?", 2);
        String path = target[0].replaceAll("/+", "/");
        Map<String, String> query = query(target.length > 1 ? target[1] : null);
        if ("/archivebase/scan/login/token".equals(path) && "POST".equals(requestLine[0])) {
            token(out, JSON.parseObject(new String(body, StandardCharsets.UTF_8)));
        } else if ("/imgsys/bill/erp/bankReceipt/bankReceiptPageUrl".equals(path)) {
            String user = tokens.get(query.getOrDefault("access_token", ""));
            if (user == null) {
                answer(out, error("1003", "invalid access_token"));
                return;
            }
            JSONObject data = new JSONObject();
            data.put("bankReceiptPageUrl", base + "imgsys/bill/erp/bankReceipt/page?user=" + user
                    + "&ticket=" + UUID.randomUUID());
            answer(out, ok(data));
        } else if ("/imgsys/bill/erp/bankReceipt/page".equals(path)) {
            send(out, 200, "text/html; charset=UTF-8", ("<html><body>Bank receipt scanning, user "
                    + query.get("user") + "</body></html>").getBytes(StandardCharsets.UTF_8));
        } else if ("/imgsys/bill/erp/bankReceipt/view".equals(path)) {
            view(out, query);
        } else {
            send(out, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Gives a token to a known client whose sign is the MD5 of its id, secret and timestamp. */
    private void token(OutputStream out, JSONObject request) throws IOException {
        String clientId = request.getString("clientId");
        String secret = clients.getString(clientId);
        if (secret == null) {
            answer(out, error("1001", "unknown client " + clientId));
            return;
        }
        String sign = DigestUtils.md5Hex(clientId + secret + request.getLongValue("timestamp"));
        if (!sign.equals(request.getString("sign"))) {
            answer(out, error("1002", "sign mismatch"));
            return;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, request.getString("fphoneNumber"));
        JSONObject data = new JSONObject();
        data.put("accessToken", token);
        answer(out, ok(data));
    }

    private void view(OutputStream out, Map<String, String> query) throws IOException {
        if (!tokens.containsKey(query.getOrDefault("access_token", ""))) {
            send(out, 401, "text/plain", "invalid access_token".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String file = files.getString(query.getOrDefault("fileId", ""));
        if (file == null || !Files.isRegularFile(Paths.get(file))) {
            send(out, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = Files.probeContentType(Paths.get(file));
        send(out, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(Paths.get(file)));
    }

    private static JSONObject ok(JSONObject data) {
        JSONObject body = new JSONObject();
        body.put("errcode", "0000");
        body.put("description", "success");
        body.put("data", data);
        return body;
    }

    private static JSONObject error(String code, String description) {
        JSONObject body = new JSONObject();
        body.put("errcode", code);
        body.put("description", description);
        return body;
    }

    private static void answer(OutputStream out, JSONObject body) throws IOException {
        send(out, 200, "application/json; charset=UTF-8", body.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(OutputStream out, int status, String type, byte[] body) throws IOException {
        String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b = in.read(); b >= 0 && b != '\n'; b = in.read()) {
            if (b != '\r') {
                bytes.write(b);
            }
        }
        return bytes.toString(StandardCharsets.ISO_8859_1);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }
}
