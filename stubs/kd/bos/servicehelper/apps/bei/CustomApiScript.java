// Stand-in for the integration platform's custom API scripts: an HTTP request as the script's paramMap describes it.
package kd.bos.servicehelper.apps.bei;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import kd.bos.exception.KDBizException;

class CustomApiScript {

    /** Runs the script of the given number: sends the request and returns the response body. */
    @SuppressWarnings("unchecked")
    static Object run(String number, Object[] params) {
        // The number only labels errors here; the platform instead runs the script of that number.
        Map<String, Object> paramMap = (Map<String, Object>) ((Map<String, Object>) params[0]).get("paramMap");
        String method = String.valueOf(paramMap.get("method"));
        Object data = paramMap.get("data");
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(String.valueOf(paramMap.get("url"))))
                .timeout(Duration.ofMillis(((Number) paramMap.get("timeout")).longValue()))
                .method(method, data == null ? HttpRequest.BodyPublishers.noBody()
                        : HttpRequest.BodyPublishers.ofString(data.toString(), StandardCharsets.UTF_8));
        Object headers = paramMap.get("headers");
        if (headers instanceof Map) {
            ((Map<String, Object>) headers).forEach((k, v) -> request.header(k, String.valueOf(v)));
        }
        try {
            return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
        } catch (Exception e) {
            throw new KDBizException("custom API " + number + " failed: " + e);
        }
    }
}
