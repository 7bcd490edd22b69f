/*
 * Checks that a DB client whose configUrl system property names the management center ("mc@...")
 * takes its database from the mc.db.* system properties, not from the url passed to init. The
 * static block fills those properties from DBConfigCenterTest.URL before the test runs. The test
 * then saves a key through that shared URL and reads it back through a client given a different
 * url.
 */
package kd.bos.mservice.center.config.db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import kd.bos.config.client.configcenter.ConfigType;
import kd.bos.config.client.configcenter.KConfigCenterFactory;
import kd.bos.mservice.center.Events;

/**
 * The host's configUrl names the management center ("mc@..."); its stand-in answers with the
 * test database, set in the mc.db.* settings.
 */
class DBConfigMcTest {

    static {
        // Groups, in order: host, port, database name and the query string. With the default URL
        // the port is 5432 and the database is mservice.
        Matcher url = Pattern.compile("([^:@]+):(\\d+)/([^?]+)\\?(.*)").matcher(DBConfigCenterTest.URL);
        url.matches();
        System.setProperty("configUrl", "mc@127.0.0.1:8080");
        System.setProperty("mc.db.ip", url.group(1));
        System.setProperty("mc.db.port", url.group(2));
        System.setProperty("mc.db.instance", url.group(3));
        // Maps query names to mc.db suffixes; for example dbtype becomes mc.db.type. Any query
        // parameter not in this map is skipped.
        Map<String, String> names = Map.of("user", "user", "password", "password", "dbtype", "type", "dbschema", "schema");
        for (String pair : url.group(4).split("&")) {
            // The limit of 2 keeps any '=' inside a value as part of that value.
            String[] kv = pair.split("=", 2);
            if (names.containsKey(kv[0])) {
                System.setProperty("mc.db." + names.get(kv[0]), kv[1]);
            }
        }
    }

    // A client whose config url type is mc takes its database from MCApi, not from its url
    @Test
    void mcClientReadsTheManagementCentersDatabase() {
        String cluster = "t" + System.nanoTime();
        KConfigCenterFactory.getSourceForSave(ConfigType.DB, DBConfigCenterTest.URL, cluster)
                .save("app", "prop", new HashMap<>(Map.of("a", "1")));
        String nowhere = "127.0.0.1:1/none?user=x&password=x&dbtype=PostgreSQL";
        DBConfigCenterSourceImpl client = DBConfigCenterTest.client(nowhere, cluster, "app", new Events());
        // Reading a=1 proves the client used the mc.db settings, because the url passed to init
        // names a different database.
        assertEquals(Map.of("a", "1"), client.getData());
    }
}
