/*
 * Keeps each app's configs in two places under the same key from DBConfigCenterUtil.getVersionKey:
 * a process-local map of encoded bytes, and a distributed hash with a version field and a configs
 * field. Version checks, version reads and local version storage go through CacheHelper.
 * updateConfigs writes the distributed hash first and then copies the configs locally and adopts
 * the version just written, so that the local version follows the shared one.
 */
package kd.bos.mservice.center.config.db.util;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.mservice.center.common.CacheHelper;
import kd.bos.mservice.center.common.MserviceCenterConstants;
import kd.bos.mservice.center.common.MserviceCenterUtil;
import kd.bos.mservice.center.config.db.common.ConfigPO;

/**
 * 配置缓存帮助类
 *
 * @see CacheHelper 缓存和版本操作
 */
public class ConfigCacheHelper {

    //使用map缓存配置信息
    private static Map<String,byte[]> cacheConfigs = new ConcurrentHashMap<>(1000);

    /**
     * Field name of the encoded config list inside the distributed hash; hgetConfig reads the same
     * field.
     */
    private static final String CONFIGS = "configs";

    /**
     * 检查本地与缓存版本是否一致
     * @param clusterName
     * @return
     */
    public  static boolean checkVersion(String clusterName,String appName){
        String key = DBConfigCenterUtil.getVersionKey(clusterName,appName);
        return CacheHelper.checkVersion(key);
    }

    /**
     * 获取本地配置信息
     * @param clusterName
     * @param appName
     * @return
     */
    public static List<ConfigPO> getConfigsFromLocal(String clusterName,String appName){
        // A missing or zero-length entry gives an immutable empty list, never null.
        byte[] results = cacheConfigs.get(DBConfigCenterUtil.getVersionKey(clusterName,appName));
        if(results!=null&&results.length>0){
            return MserviceCenterUtil.decode(results);
        }
        return Collections.emptyList();
    }

    /**
     * 更新本地版本
     * @param clusterName
     * @param version
     */
    public static void updateLocalVersion(String clusterName,String appName,String version){
        String versionKey = DBConfigCenterUtil.getVersionKey(clusterName,appName);
        CacheHelper.setLocalVersion(versionKey,version);
    }

    /**
     * 更新本地配置和版本
     * @param clusterName
     * @param appName
     * @param configDTOS
     */
    public static void updateLocalConfigsAndVersion(String clusterName,String appName,List<ConfigPO> configDTOS){
        String versionKey = updateLocalConfigs(clusterName,appName,configDTOS);
        String version = CacheHelper.hgetVersion(versionKey);
        // When the distributed hash has no version, the local version is left unchanged even
        // though the local configs were already replaced above.
        if(version!=null&&version.length()!=0){
            CacheHelper.setLocalVersion(versionKey,version);
        }
    }

    /**
     * 更新本地配置信息
     * @param clusterName
     * @param appName
     * @param configDTOS
     * @return
     */
    public static String updateLocalConfigs(String clusterName,String appName,List<ConfigPO> configDTOS){
        String versionKey = DBConfigCenterUtil.getVersionKey(clusterName,appName);
        // computeIfPresent replaces an existing entry and returns null when the key is absent, in
        // which case computeIfAbsent inserts it; each call is atomic, but the pair is not.
        byte[] results = cacheConfigs.computeIfPresent(versionKey,((k,  v)-> MserviceCenterUtil.encode(configDTOS)));
        if(results == null){
            cacheConfigs.computeIfAbsent(versionKey,v-> MserviceCenterUtil.encode(configDTOS));
        }
        return versionKey;
    }

    /**
     * 更新分布式缓存配置信息
     * @param clusterName
     * @param appName
     * @param configDTOS
     */
    public static void updateDistributeConfig(String clusterName,String appName,List<ConfigPO> configDTOS,String version){
        Map<byte[],byte[]> values = new HashMap<>(2);
        String versionKey = DBConfigCenterUtil.getVersionKey(clusterName,appName);
        // A null or blank version becomes the current time in epoch milliseconds, so each forced
        // write carries a new version string.
        if(version == null||version.trim().length()==0){
            version = String.valueOf(new Date().getTime());
        }
        values.put(MserviceCenterUtil.encode(MserviceCenterConstants.VERSION),MserviceCenterUtil.encode(version));
        values.put(MserviceCenterUtil.encode(CONFIGS),MserviceCenterUtil.encode(configDTOS));
        // Both fields are written in one hmset with the CONFIG_TIME_OUT expiry.
        CacheHelper.hmset(versionKey,values,MserviceCenterConstants.CONFIG_TIME_OUT.intValue());
    }

    /**
     * 更新本地和远程
     * @param clusterName
     * @param appName
     * @param configDTOS
     */
    public static void updateConfigs(String clusterName,String appName,List<ConfigPO> configDTOS){
        // Order matters: updateLocalConfigsAndVersion reads the version back from the distributed
        // hash, so writing locally first would store the older version.
        updateDistributeConfig(clusterName,appName,configDTOS,null);
        updateLocalConfigsAndVersion(clusterName,appName,configDTOS);
    }

    public static String getLocalVersion(String clusterName,String appName){
        return CacheHelper.getLocalVersion(DBConfigCenterUtil.getVersionKey(clusterName,appName));
    }

    public static  List<ConfigPO> hgetConfig(String clusterName,String appName){
        return CacheHelper.hget(DBConfigCenterUtil.getVersionKey(clusterName,appName),CONFIGS);
    }

    public static void clearConfig(String clusterName,String appName){
        // Removes only the local configs; the local version and the distributed hash are left as
        // they are.
        cacheConfigs.remove(DBConfigCenterUtil.getVersionKey(clusterName,appName));
    }

}
