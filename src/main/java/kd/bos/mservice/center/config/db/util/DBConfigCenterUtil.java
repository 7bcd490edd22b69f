/*
 * Converts stored config rows into other shapes (DTO lists, key-value maps, key-to-update-time
 * maps and composite-key maps) and reconciles rows fetched from the database or a distribution
 * source with the local copy. compareAndUpdate indexes both lists through toMap, fires add, update
 * or remove notifications for rows that are new or newer than their local twin, then writes the
 * surviving rows back through ConfigCacheHelper. On null or empty input each converter returns an
 * immutable empty collection, so callers must not add to that result.
 */
package kd.bos.mservice.center.config.db.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.config.client.configcenter.ConfigDTO;
import kd.bos.mservice.center.common.ConfigNotifier;
import kd.bos.mservice.center.common.MserviceCenterConstants;
import kd.bos.mservice.center.config.db.common.ConfigPO;
import kd.bos.mservice.center.config.db.common.ConfigStatusEnum;

public class DBConfigCenterUtil {
    /**
     * 转化为DTO对象
     * @param configDTOS config实体
     * @return DTO对象
     */
    public static List<ConfigDTO> transferTODTO(List<ConfigPO> configDTOS) {
        if (configDTOS == null || configDTOS.size() == 0) {
            return Collections.emptyList();
        }
        // The capacity of 8 is only a starting size; the list grows with the input.
        List<ConfigDTO> configs = new ArrayList<>(8);
        configDTOS.stream().forEach(config->configs.add(new ConfigDTO(config.getClusterName(), config.getAppName(), config.getConfigType(), config.getKey(), config.getValue())));
        return configs;
    }

    /**
     * 转化为键值对map
     * @param configDTOS config实体
     * @return 键值对map
     */
    public static Map<String, Object> transferToKeyValue(List<ConfigPO> configDTOS) {
        if (configDTOS == null || configDTOS.size() == 0) {
            return Collections.emptyMap();
        }
        Map<String, Object> values = new HashMap<>();
        configDTOS.stream().forEach(
                config->{
                    // Rows with a null or empty key are skipped; if two rows share a key, only one
                    // value survives in the map.
                    if(config.getKey() != null && config.getKey().length() != 0){
                        values.put(config.getKey(),config.getValue());
                    }
                }
        );
        return values;
    }

    /**
     * Maps each row's plain key to its update time in epoch milliseconds via Date.getTime.
     * Cluster, app and type are not part of the key, so equal keys from different apps collide,
     * and a row with a null update time throws a NullPointerException.
     */
    public static Map<String, Long> getKeyUpdateTime(List<ConfigPO> configDTOS){
        if (configDTOS == null || configDTOS.size() == 0) {
            return Collections.emptyMap();
        }
        Map<String, Long> configs = new HashMap<String, Long>(configDTOS.size());
        configDTOS.stream().forEach(
                config->{
                    configs.put(config.getKey(), config.getUpdateTime().getTime());
                }
        );
        return configs;
    }
    /**
     * 转化为Map<key,config>
     * @param configDTOS config实体
     * @return Map
     */
    public static Map<String,ConfigPO> toMap(List<ConfigPO> configDTOS){
        if (configDTOS == null || configDTOS.size() == 0) {
            return Collections.emptyMap();
        }
        Map<String,ConfigPO> configs = new HashMap<>(configDTOS.size());
        configDTOS.stream().forEach(
                config->{
                    // The composite key joins cluster, app, config type and key with underscores.
                    // For example, cluster "prod", app "web", type "prop" and key "timeout" give
                    // "prod_web_prop_timeout". A duplicate composite key keeps the last row.
                    configs.put(config.getClusterName()+"_"+config.getAppName()+"_"+config.getConfigType()+"_"+config.getKey(),config);
                }
        );
        return configs;
    }

    /**
     * 比较后更新需要更新的数据
     * @param dbOrDistribute 从数据库或者分发中获取的数据
     * @param local 本地数据
     * @param fromDB 是否是从数据库获取数据，true表示从从数据库，false表示从分发集群
     */
    public static void compareAndUpdate(List<ConfigPO> dbOrDistribute,List<ConfigPO> local, boolean fromDB, String clusterName, String appName){
        // Both sides are indexed by the same composite key, so a row matches only when cluster,
        // app, config type and key are all equal.
        Map<String,ConfigPO> dbOrDistributeConfigMap = DBConfigCenterUtil.toMap(dbOrDistribute);
        Map<String,ConfigPO> localCache = DBConfigCenterUtil.toMap(local);
        // Only incoming rows are walked: a local row missing from the incoming list gets no
        // notification and is simply absent from what is written back.
        Iterator<Map.Entry<String, ConfigPO>> iterator = dbOrDistributeConfigMap.entrySet().iterator();
        List<ConfigPO> notDeletedConfig = new ArrayList<>(8);
        // Set when at least one incoming row is new or newer; it selects which write-back path
        // runs after the loop.
        boolean hasChange = false;
        // With no local rows, the else branch takes every incoming row as-is and sends no
        // notifications.
        if(local != null && local.size() > 0) {
            //比较本地和数据库中数据的时间
            while (iterator.hasNext()) {
                Map.Entry<String, ConfigPO> next = iterator.next();
                String key = next.getKey();
                ConfigPO localDTO = localCache.get(key);
                ConfigPO dbDTO = next.getValue();

                boolean delete = false;
                // A row counts as changed when no local row has its composite key or its update
                // time is strictly later. For example, local 1000 ms and incoming 1000 ms is
                // unchanged, while incoming 1001 ms is changed. A null update time on either side
                // throws.
                if (localDTO == null || dbDTO.getUpdateTime().compareTo(localDTO.getUpdateTime())>0) {
                    hasChange = true;
                    // A changed row whose status is none of the three handled values sends no
                    // notification but still sets hasChange and is kept.
                    ConfigStatusEnum status = dbDTO.getStatus();
                    if (status == ConfigStatusEnum.INSERT) {
                        // Notifications carry the method's clusterName and appName, not the row's,
                        // and cast the value to String, so a non-String value throws
                        // ClassCastException.
                        ConfigNotifier.notifyAdded(clusterName, appName, dbDTO.getConfigType(), dbDTO.getKey(), (String)dbDTO.getValue());
                    } else if (status == ConfigStatusEnum.UPDATE) {
                        ConfigNotifier.notifyUpdated(clusterName,appName, dbDTO.getConfigType(),dbDTO.getKey(), (String)dbDTO.getValue());
                    } else if (status == ConfigStatusEnum.DELETED) {
                        ConfigNotifier.notifyRemoved(clusterName,appName, dbDTO.getConfigType(),dbDTO.getKey(), (String)dbDTO.getValue());
                        // Only a deleted row that is also newer than the local copy is dropped; an
                        // older or equal deleted row stays in the list.
                        delete = true;
                    }
                }
                // Unchanged rows are kept too, so the list written back is the full incoming set
                // minus newly deleted rows.
                if (!delete) {
                    notDeletedConfig.add(dbDTO);
                }
            }
            if (hasChange) {
                if (fromDB) {
                    ConfigCacheHelper.updateConfigs(clusterName, appName, notDeletedConfig);
                } else {
                    ConfigCacheHelper.updateLocalConfigsAndVersion(clusterName, appName, notDeletedConfig);
                }
            } else if (fromDB){
                String version = ConfigCacheHelper.getLocalVersion(clusterName, appName);

                if(version == null || version.trim().length() == 0){
                    version = String.valueOf(new Date().getTime());
                    ConfigCacheHelper.updateLocalVersion(clusterName,appName,version);
                }
                ConfigCacheHelper.updateDistributeConfig(clusterName, appName, notDeletedConfig, version);
            }
        }else{
            // Every incoming row is copied, including rows marked deleted, because no status check
            // runs on this path.
            notDeletedConfig.addAll(dbOrDistribute);
            if (fromDB) {
                ConfigCacheHelper.updateConfigs(clusterName, appName, notDeletedConfig);
            } else {
                ConfigCacheHelper.updateLocalConfigsAndVersion(clusterName, appName, notDeletedConfig);
            }
        }
    }

    /**
     * Joins cluster and app with MserviceCenterConstants.SPLIT_CHAR, e.g. cluster "c" and app "a"
     * give "c" + SPLIT_CHAR + "a".
     */
    public static String getVersionKey(String clusterName,String appName){
        return clusterName+MserviceCenterConstants.SPLIT_CHAR+appName;
    }
}
