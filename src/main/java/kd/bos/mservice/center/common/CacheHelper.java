/*
 * Keeps a per-key local copy of version strings and compares it with the version field stored in a
 * shared distributed cache hash, so callers can tell whether data they hold locally still matches
 * the shared copy. All cache access goes through one handle named "mservice-center". The static
 * initializer tries to obtain it first, and getCache retries under a lock if that failed. Fields
 * are written with hmset and read back with hget, and setLocalVersion records the version a caller
 * has loaded.
 */
package kd.bos.mservice.center.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * 服务注册中心缓存类，主要负责版本变化的比较，并缓存服务列表和配置信息
 *
 */
public class CacheHelper {
    /**
     * Holds the version for each cache key as last recorded by this process; it is a concurrent
     * map so any thread may update it.
     */
    private static Map<String, String> localVersion = new ConcurrentHashMap<>(8);
    private static Object lockObject = new Object();
    private static DistributeSessionlessCache cache;

    static {
        try {
            cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mservice-center");
        } catch (Exception e) {
            // 失败时在 getCache() 中再次创建
        }
    }

    /**
     * Returns true only when both versions exist, are non-empty and are equal. For example, local
     * "3" and distributed "3" give true, while a missing local entry or an empty distributed value
     * gives false.
     */
    public static boolean checkVersion(String versionKey) {
        String version = localVersion.get(versionKey);

        String distributeVersion = hgetVersion(versionKey);

        if (version != null && distributeVersion != null &&
                distributeVersion.length() > 0 && version.length() > 0 &&
                version.equals(distributeVersion))
            return true;

        return false;
    }

    public static String hgetVersion(String versionKey) {
        byte[] version = getCache().hget(versionKey, MserviceCenterUtil.encode(MserviceCenterConstants.VERSION));

        return MserviceCenterUtil.decode(version);
    }

    public static void setLocalVersion(String versionKey, String version) {
        localVersion.put(versionKey, version);
    }

    public static String getLocalVersion(String versionKey) {
        return localVersion.get(versionKey);
    }

    public static void hmset(String versionKey, Map<byte[], byte[]> fields, int timeOut) {
        getCache().hmset(versionKey, fields, timeOut);
    }

    public static <T> T hget(String versionKey, String field) {
        byte[] value = getCache().hget(versionKey, MserviceCenterUtil.encode(field));
        return MserviceCenterUtil.decode(value);
    }

    public static void remove(String versionKey) {
        getCache().remove(versionKey);
    }

    /**
     * Double-checked creation: the unlocked read serves the common case, and the second null check
     * inside the lock stops two threads that both saw null from each creating a handle.
     */
    private static DistributeSessionlessCache getCache() {
        if (cache != null) return cache;
        synchronized (lockObject) {
            if (cache == null) {
                cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mservice-center");
            }
        }
        return cache;
    }
}
