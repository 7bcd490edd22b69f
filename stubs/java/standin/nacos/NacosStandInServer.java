/*
 * A stand-in for a Nacos server, for tests and local runs where no real Nacos server can be had.
 * It serves only what nacos-client 1.4 (the v1 config API: login, get, publish, remove and the
 * listener long-poll) and the project's console calls (namespaces, console login, v2 config
 * history) use, keeps everything in memory and binds 127.0.0.1 only.
 */
package standin.nacos;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class NacosStandInServer {

    private static final String LINE = "\u0001";
    private static final String WORD = "\u0002";
    private static final String TEXT = "text/plain;charset=UTF-8";
    private static final String JSON_TYPE = "application/json;charset=UTF-8";
    private static final int TOKEN_TTL = 18000;
    /**
     * The longest a long-poll is held. The client adds a listener's key to its next poll only, so against a server
     * holding for the full Long-Pulling-Timeout (30 s) a listener added while another one's poll is held would not be
     * watched for up to 30 s; answering "nothing changed" after a second keeps that delay short.
     */
    private static final long MAX_HOLD_MS = 1000;

    /** One stored config. */
    private record Config(long id, String tenant, String group, String dataId, String content, String type,
            String md5) {
    }

    private final String user;
    private final String password;
    private final Object lock = new Object();
    private final Map<String, Config> configs = new LinkedHashMap<>();
    private final Map<String, String[]> namespaces = new LinkedHashMap<>();
    private final Set<String> tokens = new HashSet<>();
    private final HttpServer server;
    private final ExecutorService executor;
    private long nextId = 1;
    private boolean stopped;

    private NacosStandInServer(int port, String user, String password) throws IOException {
        this.user = user;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "nacos-standin");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1 && args.length != 3) {
            System.err.println("usage: NacosStandInServer port [user password]");
            System.exit(2);
        }
        String user = args.length == 3 ? args[1] : "nacos";
        String password = args.length == 3 ? args[2] : "nacos";
        NacosStandInServer server = start(Integer.parseInt(args[0]), user, password);
        System.out.println("Nacos stand-in listening on 127.0.0.1:" + server.getPort() + " (user " + user + ")");
    }

    /** Starts a server on 127.0.0.1:port (0 picks a free port) that accepts the given user and password. */
    public static NacosStandInServer start(int port, String user, String password) throws IOException {
        NacosStandInServer s = new NacosStandInServer(port, user, password);
        s.server.start();
        return s;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Stops the server: held long-polls are released and the listening socket is closed. */
    public void stop() {
        synchronized (lock) {
            stopped = true;
            lock.notifyAll();
        }
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> p = params(ex);
            String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
            switch (route) {
                case "POST /nacos/v1/auth/users/login", "POST /nacos/v1/auth/login" -> login(ex, p);
                case "GET /nacos/v1/console/namespaces" -> listNamespaces(ex);
                case "POST /nacos/v1/console/namespaces" -> createNamespace(ex, p);
                case "GET /nacos/v1/cs/configs", "POST /nacos/v1/cs/configs", "DELETE /nacos/v1/cs/configs",
                        "POST /nacos/v1/cs/configs/listener" -> {
                    if (!validToken(p)) {
                        send(ex, 403, TEXT, "token invalid!");
                    } else if (route.startsWith("GET")) {
                        getConfig(ex, p);
                    } else if (route.startsWith("DELETE")) {
                        removeConfig(ex, p);
                    } else if (route.endsWith("listener")) {
                        listen(ex, p);
                    } else {
                        publishConfig(ex, p);
                    }
                }
                case "GET /nacos/v2/cs/history/configs" -> history(ex, p);
                default -> send(ex, 404, TEXT, "no such endpoint in the Nacos stand-in: " + route);
            }
        } catch (Exception e) {
            try {
                send(ex, 500, TEXT, "stand-in error: " + e);
            } catch (IOException | RuntimeException ignored) {
                // The response was already under way; closing the exchange is all that is left.
            }
        } finally {
            ex.close();
        }
    }

    private void login(HttpExchange ex, Map<String, String> p) throws IOException {
        if (!credentialsOk(p)) {
            send(ex, 403, TEXT, "unknown user!");
            return;
        }
        String token = "standin-" + UUID.randomUUID();
        synchronized (lock) {
            tokens.add(token);
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("accessToken", token);
        body.put("tokenTtl", TOKEN_TTL);
        body.put("globalAdmin", true);
        send(ex, 200, JSON_TYPE, JSON.toJSONString(body));
    }

    private boolean credentialsOk(Map<String, String> p) {
        return user.equals(p.get("username")) && password.equals(p.get("password"));
    }

    private boolean validToken(Map<String, String> p) {
        synchronized (lock) {
            return tokens.contains(p.get("accessToken"));
        }
    }

    private void listNamespaces(HttpExchange ex) throws IOException {
        List<Map<String, Object>> data = new ArrayList<>();
        synchronized (lock) {
            data.add(namespace("", "public", "Public Namespace", 0));
            for (Map.Entry<String, String[]> e : namespaces.entrySet()) {
                data.add(namespace(e.getKey(), e.getValue()[0], e.getValue()[1], 2));
            }
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("code", 200);
        body.put("message", null);
        body.put("data", data);
        send(ex, 200, JSON_TYPE, JSON.toJSONString(body, SerializerFeature.WriteMapNullValue));
    }

    private Map<String, Object> namespace(String id, String name, String desc, int type) {
        Map<String, Object> ns = new LinkedHashMap<>();
        ns.put("namespace", id);
        ns.put("namespaceShowName", name);
        ns.put("namespaceDesc", desc);
        ns.put("quota", 200);
        ns.put("configCount", configs.values().stream().filter(c -> c.tenant().equals(id)).count());
        ns.put("type", type);
        return ns;
    }

    private void createNamespace(HttpExchange ex, Map<String, String> p) throws IOException {
        if (!credentialsOk(p)) {
            send(ex, 403, TEXT, "unknown user!");
            return;
        }
        String id = p.get("customNamespaceId");
        id = blank(id) ? UUID.randomUUID().toString() : id.trim();
        String name = p.getOrDefault("namespaceName", id);
        boolean created = false;
        if (id.matches("[\\w-]+") && id.length() <= 128 && !"public".equalsIgnoreCase(id)) {
            synchronized (lock) {
                created = namespaces.putIfAbsent(id, new String[] {name, p.get("namespaceDesc")}) == null;
            }
        }
        send(ex, 200, TEXT, String.valueOf(created));
    }

    private void getConfig(HttpExchange ex, Map<String, String> p) throws IOException {
        Config c;
        synchronized (lock) {
            c = configs.get(key(tenant(p.get("tenant")), group(p), p.get("dataId")));
        }
        if (c == null) {
            // The body must not be empty: the client reads a 404 through HttpURLConnection.getErrorStream(),
            // which is null for an empty error body, and then getInputStream() throws.
            send(ex, 404, TEXT, "config data not exist");
            return;
        }
        ex.getResponseHeaders().set("Config-Type", c.type());
        ex.getResponseHeaders().set("Content-MD5", c.md5());
        ex.getResponseHeaders().set("Pragma", "no-cache");
        ex.getResponseHeaders().set("Cache-Control", "no-cache,no-store");
        send(ex, 200, TEXT, c.content());
    }

    private void publishConfig(HttpExchange ex, Map<String, String> p) throws IOException {
        String dataId = p.get("dataId");
        String content = p.get("content");
        if (blank(dataId) || blank(content)) {
            send(ex, 400, TEXT, "dataId and content are required");
            return;
        }
        String tenant = tenant(p.get("tenant"));
        String group = group(p);
        String type = blank(p.get("type")) ? "text" : p.get("type");
        synchronized (lock) {
            Config old = configs.get(key(tenant, group, dataId));
            long id = old != null ? old.id() : nextId++;
            configs.put(key(tenant, group, dataId), new Config(id, tenant, group, dataId, content, type, md5(content)));
            lock.notifyAll();
        }
        send(ex, 200, TEXT, "true");
    }

    private void removeConfig(HttpExchange ex, Map<String, String> p) throws IOException {
        synchronized (lock) {
            configs.remove(key(tenant(p.get("tenant")), group(p), p.get("dataId")));
            lock.notifyAll();
        }
        send(ex, 200, TEXT, "true");
    }

    /**
     * The long-poll, held at most MAX_HOLD_MS and woken by any publish or remove. Listening-Configs holds lines
     * "dataId WORD group WORD md5 [WORD tenant] LINE" (md5 is empty for a config the client does not have). The
     * answer is the URL-encoded list of "dataId WORD group [WORD tenant] LINE" for every line whose md5 differs from
     * the stored one ("" when absent), or an empty body.
     */
    private void listen(HttpExchange ex, Map<String, String> p) throws IOException {
        String probe = p.get("Listening-Configs");
        if (probe == null) {
            send(ex, 400, TEXT, "invalid probeModify");
            return;
        }
        List<String[]> watched = new ArrayList<>();
        for (String line : probe.split(LINE)) {
            String[] f = line.split(WORD, -1);
            if (f.length == 3 || f.length == 4) {
                watched.add(f);
            }
        }
        String timeoutHeader = ex.getRequestHeaders().getFirst("Long-Pulling-Timeout");
        long timeout = blank(timeoutHeader) ? 30000 : Long.parseLong(timeoutHeader.trim());
        boolean noHangup = "true".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Long-Pulling-Timeout-No-Hangup"));
        // Like the real server, answer a little before the client's own timeout, and at the latest after MAX_HOLD_MS.
        long deadline = System.currentTimeMillis() + Math.max(0, Math.min(timeout - 500, MAX_HOLD_MS));
        String changed;
        synchronized (lock) {
            while ((changed = changed(watched)).isEmpty() && !noHangup && !stopped) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    break;
                }
                try {
                    lock.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        ex.getResponseHeaders().set("Pragma", "no-cache");
        ex.getResponseHeaders().set("Cache-Control", "no-cache,no-store");
        send(ex, 200, TEXT, URLEncoder.encode(changed, StandardCharsets.UTF_8));
    }

    private String changed(List<String[]> watched) {
        StringBuilder sb = new StringBuilder();
        for (String[] f : watched) {
            String tenant = f.length == 4 ? f[3] : "";
            Config c = configs.get(key(tenant(tenant), f[1], f[0]));
            if (!(c == null ? "" : c.md5()).equals(f[2])) {
                sb.append(f[0]).append(WORD).append(f[1]);
                if (f.length == 4) {
                    sb.append(WORD).append(tenant);
                }
                sb.append(LINE);
            }
        }
        return sb.toString();
    }

    private void history(HttpExchange ex, Map<String, String> p) throws IOException {
        Map<String, Object> body = new LinkedHashMap<>();
        if (!validToken(p)) {
            body.put("timestamp", System.currentTimeMillis());
            body.put("status", 403);
            body.put("error", "Forbidden");
            body.put("message", "token invalid!");
            body.put("path", ex.getRequestURI().getPath());
            send(ex, 403, JSON_TYPE, JSON.toJSONString(body));
            return;
        }
        String tenant = tenant(p.get("namespaceId"));
        List<Map<String, Object>> data = new ArrayList<>();
        synchronized (lock) {
            for (Config c : configs.values()) {
                if (c.tenant().equals(tenant)) {
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("id", String.valueOf(c.id()));
                    item.put("dataId", c.dataId());
                    item.put("group", c.group());
                    item.put("content", c.content());
                    item.put("md5", c.md5());
                    item.put("tenant", c.tenant());
                    item.put("type", c.type());
                    data.add(item);
                }
            }
        }
        body.put("code", 0);
        body.put("message", "success");
        body.put("data", data);
        send(ex, 200, JSON_TYPE, JSON.toJSONString(body));
    }

    /** Query-string and form-body parameters; for a name given in both, the query string wins. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        try (InputStream in = ex.getRequestBody()) {
            parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8), p);
        }
        return p;
    }

    private static void parseForm(String s, Map<String, String> p) {
        if (blank(s)) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (pair.isEmpty() || eq == 0) {
                continue;
            }
            try {
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                p.putIfAbsent(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                // A body that is not form data (bad % escapes) contributes nothing.
            }
        }
    }

    private static void send(HttpExchange ex, int code, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    /** Like the real server (NamespaceUtil), a blank, "public" or "null" tenant is the public namespace "". */
    private static String tenant(String t) {
        return blank(t) || "public".equalsIgnoreCase(t.trim()) || "null".equalsIgnoreCase(t.trim()) ? "" : t.trim();
    }

    private static String group(Map<String, String> p) {
        return blank(p.get("group")) ? "DEFAULT_GROUP" : p.get("group").trim();
    }

    private static String key(String tenant, String group, String dataId) {
        return tenant + WORD + group + WORD + dataId;
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String md5(String content) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(content.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
