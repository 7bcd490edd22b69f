/*
 * Stand-in for the host platform's cache factory. The host's distributed cache (a Redis cluster)
 * can't be had, so each region is an in-memory hash per key, with expiry in seconds, shared by
 * everything in this process. byte[] fields are compared by content.
 */
package kd.bos.cache;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private final Map<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return regions.computeIfAbsent(region, r -> new MemoryCache());
    }

    private static class Entry {
        final Map<ByteBuffer, byte[]> fields = new ConcurrentHashMap<>();
        volatile long expireAt = Long.MAX_VALUE;
    }

    private static class MemoryCache implements DistributeSessionlessCache {
        private final Map<String, Entry> entries = new ConcurrentHashMap<>();

        @Override
        public byte[] hget(String key, byte[] field) {
            Entry entry = entries.get(key);
            if (entry == null) {
                return null;
            }
            if (entry.expireAt <= System.currentTimeMillis()) {
                entries.remove(key, entry);
                return null;
            }
            return entry.fields.get(ByteBuffer.wrap(field));
        }

        @Override
        public void hmset(String key, Map<byte[], byte[]> fields, int timeoutSeconds) {
            Entry entry = live(key);
            fields.forEach((field, value) -> entry.fields.put(ByteBuffer.wrap(field.clone()), value));
            entry.expireAt = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(timeoutSeconds);
        }

        @Override
        public void remove(String key) {
            entries.remove(key);
        }

        @Override
        public void put(String key, String field, String value, long timeout, TimeUnit unit) {
            Entry entry = live(key);
            entry.fields.put(ByteBuffer.wrap(field.getBytes(StandardCharsets.UTF_8)), value.getBytes(StandardCharsets.UTF_8));
            entry.expireAt = System.currentTimeMillis() + unit.toMillis(timeout);
        }

        private Entry live(String key) {
            return entries.compute(key, (k, e) -> e == null || e.expireAt <= System.currentTimeMillis() ? new Entry() : e);
        }
    }
}
