/*
 * Stand-in for the host platform's NacosFactory: one nacos-client ConfigService per url
 * "host:port/<namespace>?user=..&password=.." (the password may be encrypted).
 */
package kd.bos.nacos;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.nacos.api.exception.NacosException;

import kd.bos.encrypt.Encrypters;

public class NacosFactory {
    private static final Map<String, NacosConfigService> CLIENTS = new ConcurrentHashMap<>();

    public static NacosConfigService getNacosConfigClient(String url) {
        return CLIENTS.computeIfAbsent(url, NacosFactory::create);
    }

    private static NacosConfigService create(String url) {
        int query = url.indexOf('?');
        String address = query < 0 ? url : url.substring(0, query);
        int slash = address.indexOf('/');
        Properties properties = new Properties();
        properties.setProperty("serverAddr", slash < 0 ? address : address.substring(0, slash));
        properties.setProperty("namespace", slash < 0 ? "" : address.substring(slash + 1));
        if (query >= 0) {
            for (String pair : url.substring(query + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && "user".equals(pair.substring(0, eq))) {
                    properties.setProperty("username", pair.substring(eq + 1));
                } else if (eq > 0 && "password".equals(pair.substring(0, eq))) {
                    properties.setProperty("password", Encrypters.decode(pair.substring(eq + 1)));
                }
            }
        }
        try {
            return new NacosConfigService(com.alibaba.nacos.api.NacosFactory.createConfigService(properties));
        } catch (NacosException e) {
            throw new IllegalStateException("cannot create nacos client for " + address, e);
        }
    }
}
