/*
 * Calls RegistryDBHelper directly against the database to check saving and deleting a provider
 * row, inserting a living instance and moving its heartbeat, and which rows the provider query
 * returns and in what order. JUnit creates a new instance of the class for each test method by
 * default. The cluster field therefore gives each test a cluster name of its own, so rows from
 * other tests never show up in its queries.
 */
package kd.bos.mservice.center.registry.db.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDException;
import kd.bos.mservice.kregistrycenter.RegistrationInfo;

/**
 * Registering, heartbeat and discovery through RegistryDBHelper, as the start's registry commands
 * call it, each test in a cluster of its own.
 */
class RegistryDBHelperTest extends RegistryFixture {

    private final String cluster = "t" + System.nanoTime();

    @Test
    void registeredProviderIsFoundUntilUnregistered() {
        RegistrationInfo p = register("s", cluster + "a", cluster, "dubbo://h:1/s", "p1");
        List<RegistrationInfo> found = RegistryDBHelper.queryServiceByServiceKey("s", cluster);
        assertEquals(1, found.size());
        // Joins the url and the category path with a space so that one assertion checks both.
        assertEquals("dubbo://h:1/s p1", found.get(0).fullUrl + " " + found.get(0).categoryPath);
        RegistryDBHelper.deleteRegistyInfo(p);
        assertEquals(List.of(), providers("s", cluster));
    }

    @Test
    void heartbeatMovesLastActiveTime() throws Exception {
        String instance = cluster + "a";
        // Null here shows that no living instance exists yet for this fresh instance name.
        assertNull(RegistryDBHelper.queryInstanceId(instance, cluster));
        Long id = RegistryDBHelper.insertLivingInStance(instance, cluster);
        // The id returned by the insert is the one the lookup later finds by instance name and
        // cluster.
        assertEquals(id, RegistryDBHelper.queryInstanceId(instance, cluster));
        register("s", instance, cluster, "dubbo://h:1/s", null);
        // Puts the heartbeat an hour in the past, so that only the update below can bring it back
        // near the present.
        age("T_CBS_LIVINGINSTANCE", "FLASTACTIVETIME", instance, 3600);
        assertTrue(RegistryDBHelper.updateLastActiveTime(id));
        long seen = RegistryDBHelper.queryServiceByServiceKey("s", cluster).get(0).getUpdateTime().getTime();
        // The update time reported with the provider is expected to follow the heartbeat: within
        // 10 s of now, not an hour old.
        assertTrue(System.currentTimeMillis() - seen < 10_000, "heartbeat at " + seen);
    }

    @Test
    void providersAreLiveNonConsumerUrlsNewestHeartbeatLast() throws Exception {
        register("s", cluster + "a", cluster, "dubbo://a:1/s", null);
        register("s", cluster + "b", cluster, "dubbo://b:1/s", null);
        register("s", cluster + "c", cluster, "consumer://c:1/s", null);
        register("s", cluster + "d", cluster, "dubbo://d:1/s", null);
        // A provider of another service key is registered in the same cluster and must not be
        // returned for "s".
        register("other", cluster + "e", cluster, "dubbo://e:1/other", null);
        age("T_CBS_LIVINGINSTANCE", "FLASTACTIVETIME", cluster + "b", 10);
        age("T_CBS_LIVINGINSTANCE", "FLASTACTIVETIME", cluster + "d", 3600);
        // The consumer url c and the other service e are left out. d is also left out because its
        // heartbeat is an hour old. Of the two kept, b (heartbeat 10 s ago) comes before a
        // (heartbeat now), so the oldest heartbeat comes first and the newest last.
        assertEquals(List.of("dubbo://b:1/s", "dubbo://a:1/s"), providers("s", cluster));
    }

    @Test
    void providerIsStoredOnceAndUnregisteredOnce() {
        RegistrationInfo p = register("s", cluster + "a", cluster, "dubbo://a:1/s", "p");
        // Saving the same provider a second time must not add a second row.
        RegistryDBHelper.saveRegistyInfo(p);
        List<String> instance = List.of(cluster + "a");
        assertEquals(1, RegistryDBHelper.queryRegistryInfoByInstanceId(instance, cluster).size());
        RegistryDBHelper.deleteRegistyInfo(p);
        // A second delete of a row that is already gone is expected to throw KDException, not to
        // pass silently.
        assertThrows(KDException.class, () -> RegistryDBHelper.deleteRegistyInfo(p));
        // Saving after the delete stores exactly one row again.
        RegistryDBHelper.saveRegistyInfo(p);
        assertEquals(1, RegistryDBHelper.queryRegistryInfoByInstanceId(instance, cluster).size());
    }
}
