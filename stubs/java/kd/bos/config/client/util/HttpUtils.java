/*
 * Stand-in for the host platform's HttpUtils over HttpURLConnection. An address without a scheme
 * is taken as http. The body of any status is returned.
 */
package kd.bos.config.client.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HttpUtils {

    private static final int TIMEOUT_DEFAULT = 10000;

    public static String get(String url) throws IOException {
        return request("GET", url, null, null, TIMEOUT_DEFAULT);
    }

    public static String post(String url, Map<String, String> headers, Map<String, Object> body, int timeoutMs,
            int retries) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, Object> entry : body.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }
        for (int attempt = 0; ; attempt++) {
            try {
                return request("POST", url, headers, form.toString(), timeoutMs);
            } catch (IOException e) {
                if (attempt >= retries) {
                    throw e;
                }
            }
        }
    }

    private static String request(String method, String url, Map<String, String> headers, String form, int timeoutMs)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url.contains("://") ? url : "http://" + url)
                .openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            if (headers != null) {
                headers.forEach(connection::setRequestProperty);
            }
            if (form != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) {
                return "";
            }
            try (InputStream body = in) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                body.transferTo(bytes);
                return bytes.toString(StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }
}
