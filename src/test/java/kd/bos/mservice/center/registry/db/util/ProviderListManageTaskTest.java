/*
 * Runs ProviderListManageTask's run once by hand and checks which registry and living-instance
 * rows are left, with the dead time set to 600 s. Rows are made dead or orphaned by backdating
 * their time columns with age, instead of waiting. Every instance id starts with a prefix unique
 * to this test object, so only this test's rows are counted. Ages of 700 s must lead to a purge,
 * and ages of 500 s must leave everything in place.
 */
package kd.bos.mservice.center.registry.db.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.mservice.center.registry.db.task.ProviderListManageTask;

/**
 * The purge of ProviderListManageTask in this JVM's cluster, with a dead time of 600 s; rows are
 * aged by hand.
 */
class ProviderListManageTaskTest extends RegistryFixture {

    static {
        System.setProperty("mservice.center.registry.instance.deadtime", "600");
    }

    /**
     * This is the prefix of every instance id here; registered strips it again so that assertions
     * use short names such as "live".
     */
    private final String id = CLUSTER + System.nanoTime();

    /** Registers a provider of the instance; gone removes its living instance. */
    private void register(String instance, boolean gone) {
        // Every provider here has the service key "s" and no category path; only the instance
        // differs.
        register("s", id + instance, CLUSTER, "dubbo://h:1/s", null);
        if (gone) {
            // Removing only the living-instance row leaves a service row with no instance behind
            // it.
            RegistryDBHelper.deleteLivingInstance(List.of(RegistryDBHelper.queryInstanceId(id + instance, CLUSTER)));
        }
    }

    private Set<String> registered(String... instances) {
        // Set.of throws IllegalArgumentException on a repeated name, so each instance may be named
        // only once.
        List<String> ids = Set.of(instances).stream().map(i -> id + i).collect(Collectors.toList());
        return RegistryDBHelper.queryRegistryInfoByInstanceId(ids, CLUSTER).stream()
                .map(r -> r.getInstanceId().substring(id.length())).collect(Collectors.toSet());
    }

    @Test
    void deadInstancesAndServicesWithoutInstanceArePurged() throws Exception {
        register("live", false);
        register("dead", false);
        register("gone", true);
        // 700 s is past the 600 s dead time, so the "dead" instance's heartbeat counts as expired.
        age("T_CBS_LIVINGINSTANCE", "FLASTACTIVETIME", id + "dead", 700);
        // Backdates the update time of the orphaned "gone" row past the dead time.
        age("T_CBS_RC_SERVICE", "FUPDATETIME", id + "gone", 700);
        new ProviderListManageTask().run();
        // Only "live" keeps its registry row: "dead" goes with its instance, and "gone" goes as a
        // service without an instance.
        assertEquals(Set.of("live"), registered("live", "dead", "gone"));
        assertNotNull(RegistryDBHelper.queryInstanceId(id + "live", CLUSTER));
        // The dead instance's living-instance row is removed too, not only its registry rows.
        assertNull(RegistryDBHelper.queryInstanceId(id + "dead", CLUSTER));
    }

    @Test
    void nothingIsPurgedBeforeTheDeadTime() throws Exception {
        register("stale", false);
        register("gone", true);
        // 500 s is within the 600 s dead time, so neither the stale heartbeat nor the stale or
        // orphaned service rows may be purged yet.
        age("T_CBS_LIVINGINSTANCE", "FLASTACTIVETIME", id + "stale", 500);
        age("T_CBS_RC_SERVICE", "FUPDATETIME", id + "stale", 500);
        age("T_CBS_RC_SERVICE", "FUPDATETIME", id + "gone", 500);
        new ProviderListManageTask().run();
        assertEquals(Set.of("stale", "gone"), registered("stale", "gone"));
        assertNotNull(RegistryDBHelper.queryInstanceId(id + "stale", CLUSTER));
    }
}
