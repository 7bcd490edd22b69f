/*
 * Stand-in for the host platform's ZKFactory: one started, connected Curator client per url
 * "[type@]host:port[?rootPath=/r&user=..&password=..]", with digest auth when a user is given
 * (the password may be encrypted).
 */
package kd.bos.zk;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;

import kd.bos.encrypt.Encrypters;

public class ZKFactory {
    private static final Map<String, CuratorFramework> CLIENTS = new ConcurrentHashMap<>();
    private static final int CONNECT_TIMEOUT_SECONDS = 15;

    public static CuratorFramework getZKClient(String url) {
        return CLIENTS.computeIfAbsent(url, u -> {
            Properties params = params(u);
            CuratorFrameworkFactory.Builder builder = CuratorFrameworkFactory.builder()
                    .connectString(address(u))
                    .retryPolicy(new ExponentialBackoffRetry(1000, 3));
            String user = params.getProperty("user");
            if (user != null && user.length() > 0) {
                String auth = user + ":" + Encrypters.decode(params.getProperty("password", ""));
                builder.authorization("digest", auth.getBytes(StandardCharsets.UTF_8));
            }
            CuratorFramework client = builder.build();
            // Waits until the connection event has reached the listeners, so that a cache started
            // on this client afterwards doesn't get it too and refresh while it loads.
            CountDownLatch connected = new CountDownLatch(1);
            client.getConnectionStateListenable().addListener((c, state) -> {
                if (state.isConnected()) {
                    connected.countDown();
                }
            });
            client.start();
            try {
                connected.await(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return client;
        });
    }

    /**
     * The rootPath parameter ending in "/", else "/".
     */
    public static String getZkRootPath(String url) {
        String rootPath = params(url).getProperty("rootPath");
        if (rootPath == null || rootPath.length() == 0) {
            return "/";
        }
        return rootPath.endsWith("/") ? rootPath : rootPath + "/";
    }

    private static String address(String url) {
        String address = url.substring(url.lastIndexOf('@') + 1);
        return address.indexOf('?') < 0 ? address : address.substring(0, address.indexOf('?'));
    }

    private static Properties params(String url) {
        Properties params = new Properties();
        int query = url.indexOf('?');
        if (query >= 0) {
            for (String pair : url.substring(query + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.setProperty(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        return params;
    }
}
