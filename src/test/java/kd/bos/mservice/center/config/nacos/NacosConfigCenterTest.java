/*
 * Tests the Nacos config center against the NacosStandInServer started once for the class. Each
 * test uses its own namespace, which is its cluster. Plain keys are written as lines of a
 * "<type>.properties" data id. A key with a dot in its name, or with a line break in its value, is
 * stored as a data id of its own and listed in that file's complex.dataids line. The tests check
 * the raw stored content as well as what getData, getAllData and the listener report.
 */
package kd.bos.mservice.center.config.nacos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.config.client.configcenter.ConfigDTO;
import kd.bos.config.client.configcenter.ConfigType;
import kd.bos.config.client.configcenter.KConfigCenterFactory;
import kd.bos.config.client.configcenter.KConfigCenterSourceSave;
import kd.bos.config.client.configcenter.KConfigCenterSourceSave.ConfigMetaItem;
import kd.bos.exception.KDException;
import kd.bos.mservice.center.Events;
import kd.bos.nacos.NacosFactory;
import standin.nacos.NacosStandInServer;

/**
 * The Nacos config center against the stand-in server, each test in a cluster (namespace) of its
 * own.
 */
class NacosConfigCenterTest {

    static {
        try {
            // Points the Nacos client's snapshot and log output at temporary directories. This is
            // done in a static block so it happens before any client is created.
            System.setProperty("JM.SNAPSHOT.PATH", Files.createTempDirectory("nacos-snapshot").toString());
            System.setProperty("JM.LOG.PATH", Files.createTempDirectory("nacos-log").toString());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static final String APP = "app";

    static NacosStandInServer server;

    private final String cluster = "t" + System.nanoTime();

    private final String url = "127.0.0.1:" + server.getPort() + "/" + cluster + "?user=nacos&password=nacos";

    @BeforeAll
    static void startServer() throws IOException {
        // Port 0 lets the server pick a free port.
        server = NacosStandInServer.start(0, "nacos", "nacos");
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    private KConfigCenterSourceSave source() {
        return KConfigCenterFactory.getSourceForSave(ConfigType.NACOS, url, cluster);
    }

    /** The content of a data id of APP, as stored in Nacos. */
    private String raw(String dataId) throws Exception {
        // Reads the stored text directly, with a 1000 ms timeout. The tests expect null for a data
        // id that no longer exists.
        return NacosFactory.getNacosConfigClient(url).getConfig(dataId, APP, 1000);
    }

    static Map<String, Object> map(String... keysAndValues) {
        // LinkedHashMap keeps argument order, so a key given twice keeps its first position but
        // takes its last value.
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    static Map<String, Object> toMap(List<ConfigDTO> dtos) {
        // Unlike Collectors.toMap, this allows null values, and the last duplicate wins.
        Map<String, Object> map = new HashMap<>();
        dtos.forEach(dto -> map.put(dto.getKey(), dto.getValue()));
        return map;
    }

    static Set<String> toLines(List<ConfigDTO> dtos) {
        return dtos.stream()
                .map(d -> d.getConfigAppName() + "/" + d.getConfigType() + "/" + d.getKey() + "=" + d.getValue())
                .collect(Collectors.toSet());
    }

    /** A client source of APP's prop keys, as the host starts it, recording each event. */
    private NacosConfigCenterSourceImpl client(Events events) {
        NacosConfigCenterSourceImpl client = new NacosConfigCenterSourceImpl();
        client.init(url, cluster, APP, "prop");
        client.registListener(events);
        return client;
    }

    /** Saves plain keys and keys saved alone, then deletes a multi-line key and the last key saved alone. */
    @Test
    void savesAndDeletesEachKindOfKey() throws Exception {
        KConfigCenterSourceSave source = source();
        // Keys a and b are plain. x.properties has a dot in its name and m has a line break in its
        // value, so each gets a data id of its own.
        source.save(APP, "prop", map("a", "1", "b", "2", "x.properties", "p=1", "m", "l1\nl2"));
        assertEquals(map("a", "1", "b", "2", "x.properties", "p=1", "m", "l1\nl2"), toMap(source.getData(APP, "prop")));
        // The main file holds only the plain keys, followed by the list of separate ids in save
        // order.
        assertEquals("a=1\nb=2\ncomplex.dataids=x.properties,m", raw("prop.properties"));
        assertEquals("l1\nl2", raw("m"));

        source.delete(APP, "prop", Set.of("a", "x.properties"));
        assertEquals(map("b", "2", "m", "l1\nl2"), toMap(source.getData(APP, "prop")));
        // Deleting x.properties removes its data id entirely.
        assertNull(raw("x.properties"));

        source.delete(APP, "prop", Set.of("m"));
        assertEquals(map("b", "2"), toMap(source.getData(APP, "prop")));
        // Once m, the last separate id, is deleted, the complex.dataids line disappears
        // altogether.
        assertEquals("b=2", raw("prop.properties"));
        assertNull(raw("m"));
    }

    /** Reads back apps with plain keys only; a type other than prop/var/service is kept in prop; each app is named once. */
    @Test
    void readsBackKeysOfEachAppAndType() {
        KConfigCenterSourceSave source = source();
        // Type "other" is not prop, var or service, so it is stored in prop; that is why it reads
        // back under both types below.
        source.save("app1", "other", map("a", "1"));
        source.save("app1", "var", map("w", "3"));
        source.save("app2", "var", map("v", "2"));
        assertEquals(map("a", "1"), toMap(source.getData("app1", "other")));
        assertEquals(map("a", "1"), toMap(source.getData("app1", "prop")));
        assertEquals(Set.of("app1/prop/a=1", "app1/var/w=3", "app2/var/v=2"), toLines(source.getAllData()));
        // app1 has keys under two types but is named only once.
        assertEquals(List.of("app1", "app2"), source.getConfigNames().stream().sorted().collect(Collectors.toList()));
    }

    /** A key saved alone for its line break (an id with no dot) gets its main file's type. */
    @Test
    void listsAKeySavedAloneUnderItsMainFilesType() {
        KConfigCenterSourceSave source = source();
        source.save(APP, "var", map("k", "1", "m", "l1\nl2"));
        // m has no dot in its name, so it is listed under var, the type of the file that lists it.
        assertEquals(Set.of("app/var/k=1", "app/var/m=l1\nl2"), toLines(source.getAllData()));
    }

    @Test
    void offersTheNacosFields() {
        List<ConfigMetaItem> items = source().getSupportedTypesMetaData();
        assertEquals(List.of("nacosAddress", "nacosUser", "nacosPassword", "nacosOtherinfo"),
                items.stream().map(ConfigMetaItem::getKey).collect(Collectors.toList()));
        // Display names, checked in the same order as the keys.
        assertEquals(List.of("Nacos地址", "Nacos用户名", "Nacos密码", "其他可选参数"),
                items.stream().map(ConfigMetaItem::getDisplayName).collect(Collectors.toList()));
    }

    /** Init fails on a url without "?" or without a namespace, and when the namespace is refused. */
    @Test
    void initFailsOnABadUrlOrARefusedNamespace() {
        String address = "127.0.0.1:" + server.getPort();
        // In order: no "?" and query, no namespace, and a wrong password. Each must fail while the
        // factory creates the source.
        for (String badUrl : List.of(address + "/" + cluster, address + "?user=nacos&password=nacos",
                address + "/" + cluster + "?user=nacos&password=wrong")) {
            assertThrows(KDException.class,
                    () -> KConfigCenterFactory.getSourceForSave(ConfigType.NACOS, badUrl, cluster), badUrl);
        }
    }

    /** The client loads plain keys and complex ids, then reports another writer's changes. */
    @Test
    void clientLoadsKeysAndReportsChanges() throws Exception {
        KConfigCenterSourceSave writer = source();
        writer.save(APP, "prop", map("a", "1", "b", "2", "x.properties", "p=1"));
        Events events = new Events();
        NacosConfigCenterSourceImpl client = client(events);
        try {
            assertEquals(map("a", "1", "b", "2", "x.properties", "p=1"), client.getData());
            writer.save(APP, "prop", map("a", "11", "c", "3", "x.properties", "p=2", "y.properties", "q=1"));
            writer.delete(APP, "prop", Set.of("b"));
            // Event texts are the event kind, the key, then "=" and the new value; a removal shows
            // the old value. Separate ids such as x.properties are reported like plain keys.
            List<String> expected = List.of("updated a=11", "added c=3", "removed b=2", "updated x.properties=p=2",
                    "added y.properties=q=1");
            assertTrue(Events.await(() -> events.seen.containsAll(expected)), events.seen::toString);
        } finally {
            client.close();
        }
    }

    /** The empty-value marker reads as empty in content edited with Windows line ends. */
    @Test
    void clientReadsTheEmptyMarkerBeforeALineEnd() throws Exception {
        // Publishes the main file directly, with CRLF line ends, bypassing save.
        NacosFactory.getNacosConfigClient(url).publishConfig("prop.properties", APP, "a={nil}\r\nb=2\r\n");
        NacosConfigCenterSourceImpl client = client(new Events());
        try {
            // The {nil} marker directly before "\r" still reads as an empty value, and the "\r"
            // does not end up in b's value either.
            assertEquals(map("a", "", "b", "2"), client.getData());
        } finally {
            client.close();
        }
    }

    /** A closed client fires no more events, while an open one does. */
    @Test
    void closedClientReportsNothing() throws Exception {
        KConfigCenterSourceSave writer = source();
        writer.save(APP, "prop", map("a", "1"));
        Events closedEvents = new Events();
        Events openEvents = new Events();
        // This client is closed before the save, so it has no chance to see it.
        client(closedEvents).close();
        NacosConfigCenterSourceImpl open = client(openEvents);
        try {
            writer.save(APP, "prop", map("a", "2"));
            // Waiting for the open client's event gives the closed one the same amount of time to
            // report, if it still could.
            Events.await(() -> openEvents.seen.contains("updated a=2"));
            assertEquals(List.of("updated a=2"), openEvents.seen);
            assertEquals(List.of(), closedEvents.seen);
        } finally {
            open.close();
        }
    }
}
