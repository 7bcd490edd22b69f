/*
 * Tests the database-backed config center end to end. Writes go through a save source from
 * KConfigCenterFactory. Reads come back through getData, getAllData and getConfigNames, and rows
 * are also read directly through ConfigDao, so rows that are only marked deleted can be seen. The
 * client helper builds a DBConfigCenterSourceImpl in the host's order: init, then registListener.
 * Other test classes in this package reuse URL, toMap, rows and client. The last test seeds the
 * distributed cache for two apps and checks that one UpdateConfigTask run notifies both apps'
 * listeners.
 */
package kd.bos.mservice.center.config.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.config.client.configcenter.ConfigDTO;
import kd.bos.config.client.configcenter.ConfigType;
import kd.bos.config.client.configcenter.KConfigCenterFactory;
import kd.bos.config.client.configcenter.KConfigCenterSourceSave;
import kd.bos.config.client.configcenter.KConfigCenterSourceSave.ConfigMetaItem;
import kd.bos.exception.KDException;
import kd.bos.mservice.center.Events;
import kd.bos.mservice.center.common.DBCongfigTypeEnum;
import kd.bos.mservice.center.config.db.common.ConfigPO;
import kd.bos.mservice.center.config.db.common.ConfigStatusEnum;
import kd.bos.mservice.center.config.db.task.UpdateConfigTask;
import kd.bos.mservice.center.config.db.util.ConfigCacheHelper;
import kd.bos.mservice.center.config.db.util.ConfigDao;

/**
 * The database config center against PostgreSQL (the setting test.db.url, else the README's
 * database), each test in a cluster of its own.
 */
class DBConfigCenterTest {

    /**
     * Expects host:port/database followed by user, password and dbtype query parameters;
     * blankOrMalformedUrlIsRefused shows that leaving out any of these parts is refused.
     * DataSourceKindsTest appends pool settings to this string and DBConfigMcTest splits it with a
     * regex, so both depend on this exact shape.
     */
    static final String URL = System.getProperty("test.db.url",
            "127.0.0.1:5432/mservice?user=mservice&password=mservice&dbtype=PostgreSQL");

    /**
     * JUnit builds a new instance for every test method, so each test writes under its own "t" +
     * nanoTime cluster and never reads rows left by another test.
     */
    private final String cluster = "t" + System.nanoTime();

    static Map<String, Object> toMap(List<ConfigDTO> dtos) {
        // Collectors.toMap throws on a duplicate key or a null value, so a result that lists a key
        // twice fails loudly instead of quietly keeping one of the values.
        return dtos.stream().collect(Collectors.toMap(ConfigDTO::getKey, ConfigDTO::getValue));
    }

    /** The rows of an app as key -> "status:value"; fails on a key stored twice. */
    static Map<String, String> rows(String cluster, String app) {
        // Goes straight to the table, so deleted rows still appear. A row is rendered as status
        // code, colon, value: a row with status code 2 and value 3 becomes "2:3".
        return new ConfigDao(DBCongfigTypeEnum.DBCONFIG_SERVER, URL).queryAllConfigs(cluster, app).stream()
                .collect(Collectors.toMap(ConfigPO::getKey, po -> po.getStatus().getCode() + ":" + po.getValue()));
    }

    /** The client source as the host runs it: init, registListener (getData is left to the caller). */
    static DBConfigCenterSourceImpl client(String url, String cluster, String app, Events events) {
        DBConfigCenterSourceImpl client = new DBConfigCenterSourceImpl();
        // The type "prop" is fixed, so a client built here only ever loads and reports prop keys
        // of its app.
        client.init(url, cluster, app, "prop");
        client.registListener(events);
        return client;
    }

    private KConfigCenterSourceSave admin() {
        // Each call creates a new save source, but every one writes to this test's cluster.
        return KConfigCenterFactory.getSourceForSave(ConfigType.DB, URL, cluster);
    }

    // A second save updates the key's row in place; delete only marks the row
    @Test
    void saveUpdatesTheExistingRowAndDeleteMarksIt() {
        KConfigCenterSourceSave source = admin();
        source.save("app", "prop", new HashMap<>(Map.of("a", "1", "b", "2")));
        // Key a changes from 1 to 3, while key b is saved again with the same value 2.
        source.save("app", "prop", new HashMap<>(Map.of("a", "3", "b", "2")));
        source.delete("app", "prop", Set.of("b"));
        assertEquals(Map.of("a", "3"), toMap(source.getData("app", "prop")));
        // Key a was saved twice, so it ends as a single row with status code 2 and value 3. Key b
        // keeps its row and value but has status code 0, and getData above leaves it out.
        assertEquals(Map.of("a", "2:3", "b", "0:2"), rows(cluster, "app"));
    }

    // A key saved under a second config type gets its own row; the first type's value stays
    @Test
    void sameKeyUnderAnotherTypeIsSavedApart() {
        KConfigCenterSourceSave source = admin();
        source.save("app", "prop", new HashMap<>(Map.of("a", "1")));
        // Key a is saved again, but under the type var, so the prop row of a must keep its value
        // 1.
        source.save("app", "var", new HashMap<>(Map.of("a", "2")));
        assertEquals(Map.of("a", "1"), toMap(source.getData("app", "prop")));
        assertEquals(Map.of("a", "2"), toMap(source.getData("app", "var")));
    }

    // getAllData lists the cluster's live keys with app and type; getConfigNames its apps
    @Test
    void allDataAndNamesListTheClustersLiveKeys() {
        KConfigCenterSourceSave source = admin();
        source.save("app1", "prop", new HashMap<>(Map.of("a", "1", "b", "2")));
        source.save("app2", "var", new HashMap<>(Map.of("c", "3")));
        source.delete("app1", "prop", Set.of("b"));
        // Each entry is flattened to "app/type key=value" and sorted, so the check does not depend
        // on the order rows come back. The deleted key b must not appear.
        assertEquals(List.of("app1/prop a=1", "app2/var c=3"), source.getAllData().stream()
                .map(d -> d.getConfigAppName() + "/" + d.getConfigType() + " " + d.getKey() + "=" + d.getValue())
                .sorted().collect(Collectors.toList()));
        // app1 still has a live key (a), so it is still listed.
        assertEquals(List.of("app1", "app2"), source.getConfigNames().stream().sorted().collect(Collectors.toList()));
        assertEquals(Map.of("c", "3"), toMap(source.getData("app2", "var")));
    }

    @Test
    void formFieldsOfferTheDatabaseKinds() {
        List<ConfigMetaItem> items = admin().getSupportedTypesMetaData();
        assertEquals(List.of("ip", "schema", "dbtype", "user", "password", "otherinfo"),
                items.stream().map(ConfigMetaItem::getKey).collect(Collectors.toList()));
        // The entry at index 2 is dbtype, and it is the only item whose combo-box options are
        // checked here.
        assertEquals(List.of("PostgreSQL=PostgreSQL", "MySQL=MySQL", "MariaDB=MariaDB"), items.get(2).getComboBoxOptions()
                .stream().map(o -> o.getName() + "=" + o.getValue()).collect(Collectors.toList()));
    }

    @Test
    void blankOrMalformedUrlIsRefused() {
        String db = "127.0.0.1:5432/mservice?";
        String bad = "datasource config is Error";
        // Every entry removes one part of a valid url: the port, the query, the database, user,
        // password or dbtype. The blank url gets its own, separate message.
        Map<String, String> urls = Map.of(" ", "'configUrl' is Empty",
                "127.0.0.1:5432/mservice", bad,
                "127.0.0.1/mservice?user=u&password=p&dbtype=PostgreSQL", bad,
                "127.0.0.1:5432?user=u&password=p&dbtype=PostgreSQL", bad,
                db + "password=p&dbtype=PostgreSQL", bad,
                db + "user=u&dbtype=PostgreSQL", bad,
                db + "user=u&password=p", bad);
        urls.forEach((url, message) -> {
            // The lambda covers both the factory call and getConfigNames, so the test passes
            // whichever of the two throws.
            Throwable e = assertThrows(KDException.class, () -> KConfigCenterFactory
                    .getSourceForSave(ConfigType.DB, url, cluster).getConfigNames(), url);
            StringBuilder messages = new StringBuilder();
            // Walks the whole cause chain, because the expected text may sit on a wrapped cause
            // rather than on the top-level exception.
            for (; e != null; e = e.getCause()) {
                messages.append(e.getMessage());
            }
            assertTrue(messages.toString().contains(message), url + ": " + messages);
        });
    }

    // UpdateConfigTask goes on to the next app after one handled from the distributed cache
    @Test
    void oneUpdateRunReportsEveryAppChangedInTheDistributedCache() {
        Map<String, Events> events = Map.of("app1", new Events(), "app2", new Events());
        events.forEach((app, listener) -> {
            admin().save(app, "prop", new HashMap<>(Map.of("k", "1")));
            // The client's first getData loads k=1, so k=2 arriving later counts as an update.
            assertEquals(Map.of("k", "1"), client(URL, cluster, app, listener).getData());
        });
        events.keySet().forEach(app -> {
            // Status UPDATE and a time one second ahead of now. The change is written only to the
            // distributed cache, under version "v2", never to the database.
            ConfigPO po = new ConfigPO("k", "2", new Date(System.currentTimeMillis() + 1000), ConfigStatusEnum.UPDATE);
            po.setClusterName(cluster);
            po.setAppName(app);
            po.setConfigType("prop");
            ConfigCacheHelper.updateDistributeConfig(cluster, app, new ArrayList<>(List.of(po)), "v2");
        });
        new UpdateConfigTask(cluster, URL).run();
        // Every app must have seen exactly one event. If the run stopped after the first app it
        // handled, the second app's list would be empty.
        events.forEach((app, listener) -> assertEquals(List.of("updated k=2"), listener.seen, app));
    }
}
