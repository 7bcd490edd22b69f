/*
 * Tests the ZooKeeper config center against the server from ZKFixture, each test in its own
 * cluster. Saves, deletes and the form fields go through the factory's save source. One test
 * checks that urls with no rootPath keep the cluster under "/". Another runs a
 * ZKConfigCenterSourceImpl client directly (init, then registListener) and checks that another
 * writer's changes are reported once each.
 */
package kd.bos.mservice.center.config.zookeeper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.config.client.configcenter.ConfigDTO;
import kd.bos.config.client.configcenter.ConfigType;
import kd.bos.config.client.configcenter.KConfigCenterFactory;
import kd.bos.config.client.configcenter.KConfigCenterSourceSave;
import kd.bos.exception.KDException;
import kd.bos.mservice.center.Events;
import kd.bos.mservice.center.ZKFixture;
import kd.bos.zk.ZKFactory;

/**
 * The ZooKeeper config center against curator-test's TestingServer, each test in a cluster of its
 * own.
 */
class ZKConfigCenterTest extends ZKFixture {

    @BeforeAll
    static void pointConfigUrlAtServer() {
        // Sets the JVM-wide configUrl property to point at this server before any test runs.
        System.setProperty("configUrl", "zookeeper@" + url);
    }

    static Map<String, Object> toMap(List<ConfigDTO> dtos) {
        // The key joins app, type and key, so the same key under different apps or types stays
        // distinct. A real duplicate still throws.
        return dtos.stream().collect(Collectors.toMap(d -> d.getConfigAppName() + "/" + d.getConfigType() + " "
                + d.getKey(), ConfigDTO::getValue));
    }

    private KConfigCenterSourceSave source() {
        return KConfigCenterFactory.getSourceForSave(ConfigType.ZK, url, cluster);
    }

    private static Map<String, Object> map(String... kv) {
        // With no arguments this returns an empty map, which saveRejectsEmptyMapAndEmptyKey relies
        // on. An odd number of arguments throws.
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put(kv[i], kv[i + 1]);
        }
        return map;
    }

    @Test
    void saveAndDelete() {
        source().save("app", "prop", map("a", "1", "b", "2"));
        source().delete("app", "prop", Set.of("b"));
        assertEquals(Map.of("app/prop a", "1"), toMap(source().getData("app", "prop")));
    }

    @Test
    void readBackDataAllDataAndNames() {
        KConfigCenterSourceSave source = source();
        source.save("app1", "prop", map("a", "1", "b", "2"));
        source.save("app2", "json", map("c", "3"));
        assertEquals(Map.of("app1/prop a", "1", "app1/prop b", "2"), toMap(source.getData("app1", "prop")));
        // Type json is kept as its own type, and getAllData covers every app of the cluster.
        assertEquals(Map.of("app1/prop a", "1", "app1/prop b", "2", "app2/json c", "3"), toMap(source.getAllData()));
        assertEquals(Set.of("app1", "app2"), new TreeSet<>(source.getConfigNames()));
    }

    // A url without parameters, or without rootPath, keeps the cluster under the root "/"
    @Test
    void urlWithoutRootPathUsesTheRoot() throws Exception {
        // Everything before '?' is the bare server address.
        String address = url.substring(0, url.indexOf('?'));
        // The first url has no query at all; the second has a query but no rootPath. Both must put
        // the cluster under "/".
        for (String plain : List.of(address, address + "?user=u&password=p")) {
            KConfigCenterSourceSave source = KConfigCenterFactory.getSourceForSave(ConfigType.ZK, plain, cluster);
            source.save("app", "prop", map("a", plain));
            assertEquals(Map.of("app/prop a", plain), toMap(source.getData("app", "prop")));
        }
        // Both urls wrote to the same path, so /cluster/config has only the child app. A different
        // root would have left the data elsewhere.
        assertEquals(List.of("app"), ZKFactory.getZKClient(address).getChildren().forPath("/" + cluster + "/config"));
    }

    @Test
    void formFields() {
        assertEquals(List.of("zkAddress", "rootPath", "zkUser", "zkPassword", "zkOtherinfo"),
                source().getSupportedTypesMetaData().stream().map(i -> i.getKey()).collect(Collectors.toList()));
    }

    @Test
    void clientLoadsKeysAndReportsChanges() throws Exception {
        source().save("app", "prop", map("a", "1", "b", "2"));
        Events events = new Events();
        ZKConfigCenterSourceImpl client = new ZKConfigCenterSourceImpl();
        client.init(url, cluster, "app", "prop");
        client.registListener(events);
        try {
            assertEquals(Map.of("a", "1", "b", "2"), client.getData());
            // Saving a and c does not remove b; it is the delete on the next line that reports b's
            // removal.
            source().save("app", "prop", map("a", "9", "c", "3"));
            source().delete("app", "prop", Set.of("b"));
            Set<String> expected = Set.of("added c=3", "updated a=9", "removed b=2");
            // Waits for at least three events. Comparing both the set and the size then catches
            // events that were reported twice.
            Events.await(() -> events.seen.size() >= expected.size());
            assertEquals(expected, Set.copyOf(events.seen));
            assertEquals(expected.size(), events.seen.size());
            // After the events, getData returns the changed data rather than the values first
            // loaded.
            assertEquals(Map.of("a", "9", "c", "3"), client.getData());
        } finally {
            client.close();
        }
    }

    @Test
    void saveRejectsEmptyMapAndEmptyKey() {
        // An empty map and an empty key must both be refused.
        assertThrows(KDException.class, () -> source().save("app", "prop", map()));
        assertThrows(KDException.class, () -> source().save("app", "prop", map("", "1")));
    }

    @Test
    void deleteIgnoresMissingKey() {
        source().save("app", "prop", map("a", "1", "b", "2"));
        // Key x was never saved, so the delete must succeed and leave a and b untouched.
        source().delete("app", "prop", Set.of("x"));
        assertEquals(Map.of("app/prop a", "1", "app/prop b", "2"), toMap(source().getData("app", "prop")));
    }
}
