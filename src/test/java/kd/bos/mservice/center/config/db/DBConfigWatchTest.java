/*
 * Runs the DB client's background update task with very short timings, so that changes and purges
 * happen within seconds. The first test starts a real client, waits until the task has recorded a
 * local version, then changes keys through another writer and waits for the listener events. The
 * second test calls one UpdateConfigTask.run directly to check that only this cluster's rows
 * deleted long enough ago are removed.
 */
package kd.bos.mservice.center.config.db;

import static kd.bos.mservice.center.config.db.DBConfigCenterTest.URL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.config.client.configcenter.ConfigType;
import kd.bos.config.client.configcenter.KConfigCenterFactory;
import kd.bos.config.client.configcenter.KConfigCenterSourceSave;
import kd.bos.mservice.center.Events;
import kd.bos.mservice.center.config.db.task.UpdateConfigTask;
import kd.bos.mservice.center.config.db.util.ConfigCacheHelper;

/**
 * The database client's update task with short settings: runs every second from 1 s after the
 * first init, the distributed cache keeps an app for 2 s, rows deleted 2 s ago are purged.
 */
class DBConfigWatchTest {

    static {
        // System properties belong to the whole JVM. Setting them in a static initializer puts
        // them in place before any client in this class starts the task, and they stay set for
        // every later class in the same JVM.
        System.setProperty("mservice.center.config.updateconfig.delay", "1");
        System.setProperty("mservice.center.config.updateconfig.period", "1");
        System.setProperty("mservice.center.config.cache.timout", "2");
        System.setProperty("mservice.center.config.deletetime", "2");
    }

    private final String cluster = "t" + System.nanoTime();

    // DBConfigTaskStarter's task reports another writer's save and delete
    @Test
    void clientReportsAnotherWritersChanges() throws Exception {
        KConfigCenterSourceSave writer = KConfigCenterFactory.getSourceForSave(ConfigType.DB, URL, cluster);
        writer.save("app", "prop", new HashMap<>(Map.of("a", "1", "b", "2", "c", "3")));
        Events events = new Events();
        DBConfigCenterSourceImpl client = DBConfigCenterTest.client(URL, cluster, "app", events);
        assertEquals(Map.of("a", "1", "b", "2", "c", "3"), client.getData());
        // Waits for a local version, which means the task has already run once for the app before
        // the other writer changes anything.
        assertTrue(Events.await(() -> ConfigCacheHelper.getLocalVersion(cluster, "app") != null));
        writer.save("app", "prop", new HashMap<>(Map.of("a", "1", "b", "22", "d", "4")));
        writer.delete("app", "prop", Set.of("c"));
        // Expects b updated to 22, d added, and c removed with its old value 3. Key c was dropped
        // by the delete, not by the second save.
        assertTrue(Events.await(() -> events.seen.containsAll(List.of("updated b=22", "added d=4", "removed c=3"))),
                events.seen::toString);
        // Key a kept value 1 across the second save, so no event may mention it.
        assertTrue(events.seen.stream().noneMatch(e -> e.contains(" a=")), events.seen.toString());
        client.close();
    }

    // An update run purges this cluster's rows deleted longer ago than the delete time
    @Test
    void updateRunPurgesRowsDeletedLongerAgoThanTheDeleteTime() throws Exception {
        KConfigCenterSourceSave writer = KConfigCenterFactory.getSourceForSave(ConfigType.DB, URL, cluster);
        // A second cluster with the same keys checks that the purge stays inside the cluster
        // passed to UpdateConfigTask.
        KConfigCenterSourceSave other = KConfigCenterFactory.getSourceForSave(ConfigType.DB, URL, cluster + "o");
        for (KConfigCenterSourceSave source : List.of(writer, other)) {
            source.save("app", "prop", new HashMap<>(Map.of("old", "1", "live", "1")));
            source.delete("app", "prop", Set.of("old"));
        }
        // 2100 ms is just over the 2 s delete time, so key old, deleted before the sleep, is old
        // enough to be purged.
        Thread.sleep(2100);
        writer.save("app", "prop", new HashMap<>(Map.of("young", "1")));
        // Key young is deleted only after the sleep, so it is too recent to be purged and keeps
        // its row with status code 0.
        writer.delete("app", "prop", Set.of("young"));
        new UpdateConfigTask(cluster, URL).run();
        assertEquals(Map.of("live", "1:1", "young", "0:1"), DBConfigCenterTest.rows(cluster, "app"));
        // The other cluster still has its row for old, deleted just as long ago, because that
        // cluster was not the one passed to the run.
        assertEquals(Map.of("live", "1:1", "old", "0:1"), DBConfigCenterTest.rows(cluster + "o", "app"));
    }
}
