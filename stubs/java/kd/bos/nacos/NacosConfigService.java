/*
 * Stand-in for the host platform's wrapper of a Nacos ConfigService (nacos-client), the members
 * this library calls.
 */
package kd.bos.nacos;

import com.alibaba.nacos.api.config.ConfigService;
import com.alibaba.nacos.api.config.ConfigType;
import com.alibaba.nacos.api.config.listener.Listener;
import com.alibaba.nacos.api.exception.NacosException;

public class NacosConfigService {
    private final ConfigService service;

    NacosConfigService(ConfigService service) {
        this.service = service;
    }

    public String getConfig(String dataId, String group, long timeoutMs) throws NacosException {
        return service.getConfig(dataId, group, timeoutMs);
    }

    public void addListener(String dataId, String group, Listener listener) throws NacosException {
        service.addListener(dataId, group, listener);
    }

    public void removeListener(String dataId, String group, Listener listener) {
        service.removeListener(dataId, group, listener);
    }

    public boolean publishConfig(String dataId, String group, String content) throws NacosException {
        return service.publishConfig(dataId, group, content);
    }

    public boolean publishConfig(String dataId, String group, String content, ConfigType type) throws NacosException {
        return service.publishConfig(dataId, group, content, type.getType());
    }

    public boolean removeConfig(String dataId, String group) throws NacosException {
        return service.removeConfig(dataId, group);
    }
}
