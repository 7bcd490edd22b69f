/*
 * updateService queries the providers from the database, writes version, urls and paths into the
 * cache hash, stores the version locally, and then hands the lists to DBSubscriber.notifyChange.
 */
package kd.bos.mservice.center.registry.db.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.mservice.center.common.CacheHelper;
import kd.bos.mservice.center.common.MserviceCenterConstants;
import kd.bos.mservice.center.common.MserviceCenterUtil;
import kd.bos.mservice.center.registry.db.DBSubscriber;
import kd.bos.mservice.kregistrycenter.RegistrationInfo;

/**
 * Reloads a service's providers from the database into the distributed cache and the local
 * version, and tells the subscribers.
 */
public class RegistryUtil {

    /**
     * Only the version is stored locally, under the same key that updateService writes to the
     * cache.
     */
    public static void updateLocalCache(String serviceKey, String clusterName, List<String> fullUrls, String version) {
        CacheHelper.setLocalVersion(RegistryCacheHelper.getVersionKey(serviceKey, clusterName), version);
    }

    /**
     * The new version is the current time in milliseconds; the cache entry lives
     * SERVICE_KEY_TIME_OUT seconds.
     */
    public static void updateService(String versionKey, String serviceKey, String clusterName) {
        // Each call reads the providers from the database. The cache is rebuilt from this result
        // only.
        List<RegistrationInfo> providers = RegistryDBHelper.queryServiceByServiceKey(serviceKey, clusterName);
        ArrayList<String> fullUrls = new ArrayList<>(providers.size());
        // Urls keep the query's order and any duplicates. Paths are deduplicated, and providers
        // without a category path add none.
        HashSet<String> paths = new HashSet<>(providers.size());
        for (RegistrationInfo provider : providers) {
            fullUrls.add(provider.fullUrl);
            if (provider.categoryPath != null) {
                paths.add(provider.categoryPath);
            }
        }
        // Two calls within the same millisecond produce the same version string.
        String version = String.valueOf(System.currentTimeMillis());
        Map<byte[], byte[]> fields = new HashMap<>(4);
        fields.put(MserviceCenterUtil.encode(MserviceCenterConstants.VERSION), MserviceCenterUtil.encode(version));
        fields.put(MserviceCenterUtil.encode(RegistryCacheHelper.URLS), MserviceCenterUtil.encode(fullUrls));
        fields.put(MserviceCenterUtil.encode(RegistryCacheHelper.PATHS), MserviceCenterUtil.encode(paths));
        // The cache is written first, then the local version, then the listeners are notified. A
        // listener therefore runs only after the cache already holds the new lists.
        CacheHelper.hmset(versionKey, fields, MserviceCenterConstants.SERVICE_KEY_TIME_OUT.intValue());
        updateLocalCache(serviceKey, clusterName, fullUrls, version);
        // notifyChange skips the listeners when the urls and paths are the same as last time.
        DBSubscriber.notifyChange(versionKey, fullUrls, paths);
    }
}
