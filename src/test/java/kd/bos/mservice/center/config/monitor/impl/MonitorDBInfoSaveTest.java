/*
 * Tests MonitorDBInfoSaveFactory and the savers it returns over a ZooKeeper config center, using
 * url, cluster and ROOT from ZKFixture. The factory picks its saver from the cluster's bos/prop
 * settings. With no bos.zoowhisper.type set, it writes a ZooKeeper node. With type redis, it
 * writes a hash field into the monitordb distributed cache, whose key is prefixed with a region.
 * The last test checks MonitorDBUtil.getValue's {{...}} reference substitution on its own.
 */
package kd.bos.mservice.center.config.monitor.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.curator.framework.CuratorFramework;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.config.client.configcenter.ConfigDTO;
import kd.bos.config.client.configcenter.ConfigType;
import kd.bos.config.client.configcenter.KConfigCenterFactory;
import kd.bos.mservice.center.ZKFixture;
import kd.bos.mservice.center.config.monitor.MonitorDBInfoSaveFactory;
import kd.bos.zk.ZKFactory;

/**
 * MonitorDBInfoSaveFactory and its savers over a ZooKeeper config center (curator-test's
 * TestingServer), each test in a cluster of its own.
 */
class MonitorDBInfoSaveTest extends ZKFixture {

    private void config(Map<String, Object> properties) {
        // The saver reads its settings from app bos, type prop, so every test writes its settings
        // there first.
        KConfigCenterFactory.getSourceForSave(ConfigType.ZK, url, cluster).save("bos", "prop", properties);
    }

    private void monitor(String dbInfo) {
        MonitorDBInfoSaveFactory.getMonitorDBInfoSave(ConfigType.ZK, url, cluster).save(dbInfo);
    }

    private static byte[] cached(String key, String field) {
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("monitordb");
        // Field names are stored as UTF-8 bytes. A missing field reads as null, which the polling
        // loop below relies on.
        return cache.hget(key, field.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void zooKeeperNodeWrittenAndOverwritten() throws Exception {
        // the factory reads the cluster's config first, and getAllData fails on a cluster without any
        config(Map.of("a", "1"));
        CuratorFramework zk = ZKFactory.getZKClient(url);
        // The node path is ROOT, then the cluster, then runtime/monitor/config/dbConfig.
        String node = ROOT + "/" + cluster + "/runtime/monitor/config/dbConfig";
        monitor("info1");
        assertEquals("info1", new String(zk.getData().forPath(node), StandardCharsets.UTF_8));
        // A second save replaces the node's data, rather than failing because the node already
        // exists.
        monitor("info2");
        assertEquals("info2", new String(zk.getData().forPath(node), StandardCharsets.UTF_8));
    }

    @Test
    void otherZoowhisperTypeGoesToCacheWithRegionAndTimeout() throws Exception {
        // Cleared first, so the check below proves that the saver copied redis.serversForCache
        // into this property.
        System.clearProperty("redis.serversForCache.monitordb");
        config(Map.of("bos.zoowhisper.type", "redis", "zoowhisper.debug.store.Region", "r1", "mq.debug.queue.tag", "m1",
                "bos.zoowhisper.redis.timeout", "1", "redis.serversForCache", "redis1:6379"));
        monitor("info1");
        // The region r1 prefixes the key. The field is the node path without ROOT.
        String key = "r1zooeventify_" + cluster + "_data_map";
        String field = cluster + "/runtime/monitor/config/dbConfig";
        assertEquals("info1", new String(cached(key, field), StandardCharsets.UTF_8));
        assertEquals("redis1:6379", System.getProperty("redis.serversForCache.monitordb"));
        // Polls for up to 5 s until the entry is gone, which shows the timeout setting of 1 was
        // applied to the cache entry.
        for (long end = System.currentTimeMillis() + 5_000; cached(key, field) != null && System.currentTimeMillis() < end;) {
            Thread.sleep(100);
        }
        assertNull(cached(key, field));
    }

    @Test
    void cacheRegionFallsBackToMqTag() {
        // No region is set, so the queue tag m1 becomes the key prefix instead.
        config(Map.of("bos.zoowhisper.type", "redis", "mq.debug.queue.tag", "m1"));
        monitor("info1");
        assertNotNull(cached("m1zooeventify_" + cluster + "_data_map", cluster + "/runtime/monitor/config/dbConfig"));
    }

    @Test
    void valueResolvesReferencesElseDefault() throws Exception {
        // Each value is properties-file text. redis.url.old lives in a different file and must not
        // be taken for redis.url.
        List<ConfigDTO> all = List.of(new ConfigDTO("c", "bos", "prop", "old.properties", "redis.url.old=o"),
                new ConfigDTO("c", "bos", "prop", "bos.properties",
                "redis.host=h$1\nredis.url={{redis.host}}:6379,{{redis.host}}:6380\n"));
        // Both {{redis.host}} references are replaced. The "$1" in the host must come through
        // unchanged, which shows the replacement text is used literally.
        assertEquals("h$1:6379,h$1:6380", MonitorDBUtil.getValue(all, "redis.url", "d"));
        assertEquals("d", MonitorDBUtil.getValue(all, "redis.absent", "d"));
    }
}
