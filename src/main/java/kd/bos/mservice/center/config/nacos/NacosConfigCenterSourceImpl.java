/*
 * Reads the configuration of one app and configuration type from a Nacos server, and keeps it
 * current through listeners. init must run first. It gets the client for the url, creates the
 * shared maps and fills them from the main properties data id and from each non-empty data id
 * named in that file's complex-id marker. getData reads the same data ids again without touching
 * the cached maps. registListener gives each NacosListener it creates the cached maps, the client
 * and the listener registry, and close removes those listeners and empties the maps.
 */
package kd.bos.mservice.center.config.nacos;

import com.alibaba.nacos.api.config.listener.Listener;
import com.alibaba.nacos.api.exception.NacosException;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.config.client.configcenter.KConfigCenterConfigurationSource;
import kd.bos.config.client.configcenter.KConfigCenterSource;
import kd.bos.config.client.util.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mservice.center.common.MserviceCenterConstants;
import kd.bos.mservice.center.common.MserviceCenterUtil;
import kd.bos.nacos.NacosConfigService;
import kd.bos.nacos.NacosFactory;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;

public class NacosConfigCenterSourceImpl implements KConfigCenterSource {
    private String url;
    private String clusterName;
    private String configAppName;
    private String configType;
    /**
     * Client obtained from NacosFactory for the url; every read and every listener call in this
     * class goes through it.
     */
    private NacosConfigService configService;

    private static final Logger logger = Logger.getLogger(NacosConfigCenterSourceImpl.class);

    /** registered listeners, keyed by data id */
    private Map<String, Listener> listenersMap;

    /**
     * Parsed entries of the main properties data id, marker included; initKeys replaces the map
     * created in init, and addListener passes whatever map is current to each NacosListener.
     */
    private Map<String, Object> simpleKeyValues;

    /**
     * Content of each complex data id keyed by the id, with carriage returns removed and missing
     * or empty-marker content stored as ""; its key set decides which ids registListener watches.
     */
    private Map<String, Object> complextKeyValues;

    @Override
    public void init(String url, String clusterName, String configAppName, String configType) {
        this.url = url;
        this.clusterName = clusterName;
        this.configAppName = configAppName;
        this.configType = configType;
        configService = NacosFactory.getNacosConfigClient(url);
        listenersMap = new ConcurrentHashMap<>(8);
        simpleKeyValues = new ConcurrentHashMap<>();
        complextKeyValues = new ConcurrentHashMap<>();
        // Runs after the three maps exist, because it writes into complextKeyValues.
        initKeys();
    }

    private void initKeys() {
        String configOrProp = getNewKey(configType);
        // The marker key stays in this map because get is used below, unlike getData, which
        // removes it.
        simpleKeyValues = getValueInNacos(configOrProp, configAppName);
        String complexDataIds = (String) simpleKeyValues.get(MserviceCenterConstants.COMPLEX_DATAIDS);
        if (StringUtils.isNotEmpty(complexDataIds)) {
            String[] complexIds = complexDataIds.split(",");
            // loop complex config ids
            for (String complexId : complexIds) {
                // Splitting "a,,b" yields an empty id, which is skipped, as in getData.
                if (complexId.length() == 0) {
                    continue;
                }
                try {
                    String origionConfig = configService.getConfig(complexId, MserviceCenterUtil.getGroup(configAppName, clusterName), MserviceCenterConstants.TIMEOUT_DEFAULT);
                    // A missing config and the stored empty marker both become "", and "\r" is
                    // stripped, so CRLF content reads as plain "\n" lines.
                    if (origionConfig == null || MserviceCenterConstants.NACOS_VALUE_EMPTY.equals(origionConfig)) {
                        origionConfig = "";
                    } else {
                        origionConfig = origionConfig.replaceAll("\r", "");
                    }
                    complextKeyValues.put(complexId, origionConfig);
                } catch (NacosException e) {
                    // A single unreadable complex id aborts init, and the failing id is named in
                    // the message.
                    throw new KDException(e, BosErrorCode.bOS, String.format("getConfig error,key:%s", complexId));
                }
            }
        }
    }

    @Override
    public Map<String, Object> getData() {
        String configOrProp = getNewKey(configType);
        Map<String, Object> valueInNacos = getValueInNacos(configOrProp, configAppName);
        // remove rather than get, so the marker never reaches the caller; the complex ids are then
        // added to this same map as keys, e.g. marker "x,y" yields the main entries plus x and y
        // with their content, and an id equal to a main key replaces that entry.
        String complexDataIds = (String) valueInNacos.remove(MserviceCenterConstants.COMPLEX_DATAIDS);
        if (StringUtils.isNotEmpty(complexDataIds)) {
            String[] dataIdArr = complexDataIds.split(",");
            for (String dataId : dataIdArr) {
                if (dataId == null || dataId.length() == 0) {
                    continue;
                }
                try {
                    String value =
                        configService.getConfig(dataId, MserviceCenterUtil.getGroup(configAppName, clusterName), MserviceCenterConstants.TIMEOUT_DEFAULT);
                    if (value == null || MserviceCenterConstants.NACOS_VALUE_EMPTY.equals(value)) {
                        value = "";
                    } else {
                        value = value.replaceAll("\r", "");
                    }
                    valueInNacos.put(dataId, value);
                } catch (NacosException e) {
                    // Unlike initKeys, this logs the failing key and throws without naming it.
                    logger.error("get config error,key:" + dataId, e);
                    throw new KDException(e, BosErrorCode.bOS);
                }
            }
        }
        return valueInNacos;
    }

    @Override
    public void registListener(KConfigCenterConfigurationSource.CallBackEvent callBackEvent) {
        // A listener for the main data id is added on every call, while a complex id gets one only
        // if listenersMap does not hold it yet.
        String configOrProp = getNewKey(configType);
        // listener for the main properties key
        addListener(callBackEvent, configOrProp, configOrProp);
        // Uses the ids cached by initKeys, so an id that joins the marker afterwards is not picked
        // up by this loop.
        Set<String> complextKeys = complextKeyValues.keySet();
        for (String complextKey : complextKeys) {
            if (!listenersMap.containsKey(complextKey)) {
                addListener(callBackEvent, complextKey, configOrProp);
            }
        }
    }

    /**
     * Removes this source's listeners from the Nacos client and clears local state, so a later
     * registListener registers every complex id again.
     */
    @Override
    public void close() {
        // remove all listeners
        listenersMap.forEach((dataId, listener) ->
            configService.removeListener(dataId, MserviceCenterUtil.getGroup(configAppName, clusterName), listener));
        listenersMap.clear();
        // clear all keys cached
        simpleKeyValues.clear();
        complextKeyValues.clear();
    }

    /**
     * add event listener
     *
     * @param callBackEvent
     * @param key
     * @param configOrProp
     */
    private void addListener(KConfigCenterConfigurationSource.CallBackEvent callBackEvent, String key, String configOrProp) {
        // define a listener
        NacosListener nacosListener = new NacosListener(callBackEvent, configAppName, key, configOrProp, simpleKeyValues, complextKeyValues,
            configService, listenersMap, clusterName);
        // The listener is recorded only after Nacos accepts it, and computeIfAbsent keeps the
        // first listener stored for a key, which is the one close later removes.
        try {
            // The group is built the same way as for the reads, so the listener watches the data
            // id that initKeys and getData fetch.
            configService.addListener(key, MserviceCenterUtil.getGroup(configAppName, clusterName), nacosListener);
        } catch (NacosException e) {
            // The NacosException is not chained into this exception, and a listener that failed to
            // register is not recorded.
            throw new KDException(BosErrorCode.systemError,
                "registListener error," + "configAppName:" + configAppName + ",configType:" + configType);
        }
        // save registed listeners
        listenersMap.computeIfAbsent(key, v -> nacosListener);
    }

    /**
     * 读取指定 key 的 properties 配置内容并解析为键值对
     *
     * @param configOrProp
     * @param configAppName
     * @return
     */
    private Map<String, Object> getValueInNacos(String configOrProp, String configAppName) {
        try {
            String origionConfig =
                configService.getConfig(configOrProp, MserviceCenterUtil.getGroup(configAppName, clusterName), MserviceCenterConstants.TIMEOUT_DEFAULT);
            // Missing or empty content yields an empty map rather than null, so callers read the
            // marker without a null check.
            Map<String, Object> values = new ConcurrentHashMap<>(8);
            if (!StringUtils.isEmpty(origionConfig)) {
                try {
                    MserviceCenterUtil.loadProperties(origionConfig, values, true);
                } catch (IOException e) {
                    logger.error("parse properties error,content:" + origionConfig);
                    throw new KDException(e, BosErrorCode.bOS);
                }
            }
            return values;
        } catch (NacosException e) {
            throw new KDException(e, BosErrorCode.bOS, String.format("getConfig error,key:%s", configOrProp));
        }
    }

    /**
     * A configType listed in ISOLATED_GROUPS keeps its own name and any other type becomes
     * PROP_NAME; PROP_SUFFIX is appended in both cases, so all non-isolated types read one shared
     * data id.
     */
    private String getNewKey(String configType) {
        String newKey = configType;
        boolean isIsolatedGroup = ArrayUtils.contains(MserviceCenterConstants.ISOLATED_GROUPS, newKey);
        if (!isIsolatedGroup) {
            newKey = MserviceCenterConstants.PROP_NAME;
        }

        return newKey + MserviceCenterConstants.PROP_SUFFIX;
    }

}
