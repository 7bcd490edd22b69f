/*
 * Builds the version key and the service id by joining the parts with SPLIT_CHAR. It tracks
 * registered service ids in a process-local set, and reads or clears the cached hash through
 * CacheHelper. RegistryUtil writes that hash using the field names declared here.
 */
package kd.bos.mservice.center.registry.db.util;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.mservice.center.common.CacheHelper;
import kd.bos.mservice.center.common.MserviceCenterConstants;

/**
 * The registry's side of CacheHelper. A service's providers are cached in the distributed hash
 * under the version key "serviceKey&###&clusterName", with the fields "version", "urls" and
 * "paths". It also keeps which services this process has registered.
 */
public class RegistryCacheHelper {

    /**
     * Package access, shared with RegistryUtil, which writes the same fields.
     */
    static final String URLS = "urls";

    static final String PATHS = "paths";

    /**
     * Process-local and concurrent. It is filled only by initService and emptied only by
     * clearService.
     */
    private static Set<String> initServices = ConcurrentHashMap.newKeySet();

    /**
     * For example, ("svc", "c1") gives "svc&###&c1".
     */
    public static String getVersionKey(String serviceKey, String clusterName) {
        return serviceKey + MserviceCenterConstants.SPLIT_CHAR + clusterName;
    }

    /**
     * True only for the exact combination. A null category path takes part as the text "null".
     */
    public static boolean serviceHasInit(String serviceKey, String instanceId, String clusterName, String categoryPath) {
        return initServices.contains(getServiceId(serviceKey, instanceId, clusterName, categoryPath));
    }

    /**
     * Marks the service as registered by this process and drops its cache entry, so subscribers
     * reload its providers.
     */
    public static void initService(String serviceKey, String instanceId, String clusterName, String categoryPath) {
        initServices.add(getServiceId(serviceKey, instanceId, clusterName, categoryPath));
        CacheHelper.remove(getVersionKey(serviceKey, clusterName));
    }

    /**
     * Undoes initService. It also drops the cache entry, so a departing instance stops being
     * served from the cache.
     */
    public static void clearService(String serviceKey, String instanceId, String clusterName, String categoryPath) {
        initServices.remove(getServiceId(serviceKey, instanceId, clusterName, categoryPath));
        CacheHelper.remove(getVersionKey(serviceKey, clusterName));
    }

    public static boolean checkVersion(String versionKey) {
        return CacheHelper.checkVersion(versionKey);
    }

    /**
     * Reads the "urls" field written by RegistryUtil.updateService. The list type comes from
     * CacheHelper.hget's inferred return.
     */
    public static List<String> hgetUrls(String versionKey) {
        return CacheHelper.hget(versionKey, URLS);
    }

    public static Set<String> hgetPaths(String versionKey) {
        return CacheHelper.hget(versionKey, PATHS);
    }

    public static String hgetVersion(String versionKey) {
        return CacheHelper.hgetVersion(versionKey);
    }

    /**
     * Extends the version key with the instance and the path, for example
     * "svc&###&c1&###&i1&###&p".
     */
    private static String getServiceId(String serviceKey, String instanceId, String clusterName, String categoryPath) {
        return getVersionKey(serviceKey, clusterName) + MserviceCenterConstants.SPLIT_CHAR + instanceId
                + MserviceCenterConstants.SPLIT_CHAR + categoryPath;
    }
}
