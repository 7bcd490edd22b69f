/*
 * Reacts to Nacos pushes for one dataId and keeps shared local caches in step with the server. A
 * listener whose key equals newKey, ignoring case, watches an index entry. It parses the pushed
 * content into key/value pairs, diffs them against allKeyValues to report additions, updates and
 * removals, and registers or drops per-key listeners to match. A comma-separated list under
 * COMPLEX_DATAIDS is handled the same way for separately stored dataIds tracked in
 * complextKeyValues. Every other listener only forwards its new content as an update. All
 * listeners created here share the same three maps and config service, so a change made by one is
 * seen by all.
 */
package kd.bos.mservice.center.config.nacos;

import com.alibaba.nacos.api.config.listener.Listener;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import kd.bos.config.client.configcenter.KConfigCenterConfigurationSource;
import kd.bos.config.client.util.StringUtils;
import kd.bos.mservice.center.common.ConfigNotifier;
import kd.bos.mservice.center.common.MserviceCenterConstants;
import kd.bos.mservice.center.common.MserviceCenterUtil;
import kd.bos.nacos.NacosConfigService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class NacosListener implements Listener {

    /**
     * Last known value of each plain key from the index, shared by every listener built from the
     * same index; the diff in receiveConfigInfo reads and rewrites it.
     */
    private Map<String, Object> allKeyValues;
    private KConfigCenterConfigurationSource.CallBackEvent callBackEvent;
    private String key;
    private String newKey;
    /**
     * Value of each complex dataId fetched on its own, keyed by dataId; shared in the same way as
     * allKeyValues.
     */
    private Map<String, Object> complextKeyValues;
    private NacosConfigService configService;
    private String configAppName;
    /**
     * Listener registered for each key or dataId, so that a removal can unregister exactly the
     * instance that was added.
     */
    private Map<String, Listener> listenersMap;
    private String clusterName;
    private static final Logger logger = LoggerFactory.getLogger(NacosListener.class);

    NacosListener(KConfigCenterConfigurationSource.CallBackEvent callBackEvent, String configAppName, String key, String newKey, Map<String, Object> allKeyValues, Map<String, Object> complextKeyValues, NacosConfigService configService
            , Map<String, Listener> listenersMap, String clusterName) {
        this.callBackEvent = callBackEvent;
        this.key = key;
        this.newKey = newKey;
        this.allKeyValues = allKeyValues;
        this.complextKeyValues = complextKeyValues;
        this.configService = configService;
        this.configAppName = configAppName;
        this.listenersMap = listenersMap;
        this.clusterName = clusterName;
    }

    @Override
    public Executor getExecutor() {
        // Returning null lets the Nacos client run receiveConfigInfo on its own notification
        // thread instead of a separate executor.
        return null;
    }

    @Override
    public void receiveConfigInfo(String config) {
        // NACOS_VALUE_EMPTY marks deliberately empty content; turning it into an empty string
        // means an index holding only this marker yields no entries, so every tracked key and
        // complex dataId is then reported removed.
        if (MserviceCenterConstants.NACOS_VALUE_EMPTY.equals(config)) {
            config = "";
        }
        if (this.key.equalsIgnoreCase(newKey)) {
            try {
                // Worked case: if allKeyValues holds {a=1, b=2} and the parsed content is {a=1,
                // b=3, c=4}, b is reported updated to 3, c is reported added and gets its own
                // listener, and nothing is removed.
                Map<String, Object> valueInNacos = getValueInNacos(config);

                //获取复杂类型
                String dataIds = (String) valueInNacos.get(MserviceCenterConstants.COMPLEX_DATAIDS);
                Set<String> dataIdSet = new HashSet<>(8);
                if(StringUtils.isNotEmpty(dataIds)){
                    // Parts are not trimmed, so a space after a comma stays part of the dataId;
                    // the set drops duplicates.
                    String[] dataIdArr = dataIds.split(",");
                    for(String dataId : dataIdArr){
                        dataIdSet.add(dataId);
                    }
                }
                // 处理新增和修改的配置项
                Iterator<Map.Entry<String, Object>> addOrUpdateIterator = valueInNacos.entrySet().iterator();
                while (addOrUpdateIterator.hasNext()) {
                    Map.Entry<String, Object> next = addOrUpdateIterator.next();
                    String key = next.getKey();
                    // The dataId list is index metadata rather than a setting, so it is never
                    // reported or cached as a plain key.
                    if (!MserviceCenterConstants.COMPLEX_DATAIDS.equals(key)) {
                        if (!allKeyValues.containsKey(key)) {
                            ConfigNotifier.notifyAdded(key, String.valueOf(next.getValue()), callBackEvent);
                            // The new listener gets the same newKey but its own key, so its later
                            // pushes take the plain update branch below instead of rerunning this
                            // diff.
                            NacosListener nacosListener = new NacosListener(callBackEvent, configAppName, key, newKey, allKeyValues, complextKeyValues, configService, listenersMap, clusterName);
                            configService.addListener(key, MserviceCenterUtil.getGroup(configAppName, clusterName), nacosListener);

                            listenersMap.put(key, nacosListener);
                            allKeyValues.put(key, next.getValue());
                        } else if (!String.valueOf(allKeyValues.get(key)).equals(String.valueOf(next.getValue()))) {
                            ConfigNotifier.notifyUpdated(key, String.valueOf(next.getValue()), callBackEvent);
                            allKeyValues.put(key, next.getValue());
                        }
                    }
                }

                // 处理删除的配置项
                Iterator<Map.Entry<String, Object>> deleteIterator = allKeyValues.entrySet().iterator();
                while (deleteIterator.hasNext()){
                    Map.Entry<String, Object> next = deleteIterator.next();
                    String key = next.getKey();
                    if (!MserviceCenterConstants.COMPLEX_DATAIDS.equals(key)) {
                        if(!valueInNacos.containsKey(key)){
                            ConfigNotifier.notifyRemoved(key, String.valueOf(next.getValue()), callBackEvent);
                            Listener listener = listenersMap.get(key);
                            if(listener != null){
                                configService.removeListener(key, MserviceCenterUtil.getGroup(configAppName, clusterName), listener);
                            }
                            deleteIterator.remove();
                        }
                    }
                }

                //处理复杂类型的新增配置项
                for(String dataId: dataIdSet){
                    // Only dataIds not yet cached are handled; a dataId already present gets its
                    // updates through its own listener.
                    if (!complextKeyValues.containsKey(dataId)) {
                        // A new complex dataId is read once, synchronously with TIMEOUT_DEFAULT,
                        // so the added notification carries its current value; later changes
                        // arrive through the listener registered next.
                        String value = configService.getConfig(dataId, MserviceCenterUtil.getGroup(configAppName, clusterName), MserviceCenterConstants.TIMEOUT_DEFAULT);
                        value = MserviceCenterConstants.NACOS_VALUE_EMPTY.equals(value) ? "" : value;
                        ConfigNotifier.notifyAdded(dataId, value, callBackEvent);
                        NacosListener nacosListener = new NacosListener(callBackEvent, configAppName, dataId, newKey, allKeyValues, complextKeyValues, configService, listenersMap,clusterName);
                        configService.addListener(dataId, MserviceCenterUtil.getGroup(configAppName, clusterName), nacosListener);
                        listenersMap.put(dataId, nacosListener);
                        complextKeyValues.put(dataId, value);
                    }
                }

                //处理复杂类型的删除配置项
                Iterator<Map.Entry<String, Object>> comlexIterator = complextKeyValues.entrySet().iterator();
                while (comlexIterator.hasNext()){
                    Map.Entry<String, Object> comlexNext = comlexIterator.next();
                    String comlexKey = comlexNext.getKey();
                    // Any cached complex dataId no longer named in the index is reported as
                    // removed and its listener unregistered.
                    if(!dataIdSet.contains(comlexKey)){
                        ConfigNotifier.notifyRemoved(comlexKey, String.valueOf(comlexNext.getValue()), callBackEvent);
                        Listener listener = listenersMap.get(comlexKey);
                        if(listener != null){
                            configService.removeListener(comlexKey, MserviceCenterUtil.getGroup(configAppName, clusterName), listener);
                        }
                        comlexIterator.remove();
                    }
                }

            } catch (Exception e) {
                // Any failure stops the remaining passes, so the caches may stay partly updated
                // until the next push of the index.
                logger.error("get property error,key:" + newKey, e);
            }
        } else {
            // Per-key listener: the pushed content is forwarded unparsed as the key's new value,
            // and the shared caches are not touched here.
            ConfigNotifier.notifyUpdated(this.key, config, callBackEvent);
        }
    }

    private Map<String, Object> getValueInNacos(String config) {
        // Starts empty, so blank content yields an empty map; a parse error is only logged, and
        // the map is returned with whatever it holds at that point.
        Map<String, Object> values = new ConcurrentHashMap<>(8);
        if (!StringUtils.isEmpty(config)) {
            try {
                MserviceCenterUtil.loadProperties(config, values, true);
            } catch (IOException e) {
                logger.error("parse properties error,content:" + config);
            }
        }
        return values;
    }

}
