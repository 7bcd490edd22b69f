/*
 * Serves as the base of the registry tests. A static initializer points mservice.registry.url at a
 * database and sets clusterName to a name unique to this JVM run. Because a superclass initializer
 * runs before a subclass's, these properties are set before the subclasses' own properties and
 * before any library call. A @BeforeAll method creates the registry tables once for each test
 * class. Helpers build a RegistrationInfo, save it through RegistryDBHelper, list the provider
 * urls of a service key, and backdate a time column with plain SQL.
 */
package kd.bos.mservice.center.registry.db.util;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;

import kd.bos.mservice.center.common.DBCongfigTypeEnum;
import kd.bos.mservice.center.common.MserviceCenterDBTools;
import kd.bos.mservice.center.common.MserviceCenterTableInit;
import kd.bos.mservice.kregistrycenter.RegistrationInfo;

/**
 * The registry's database (the setting test.db.url, else the README's database) and this JVM's
 * cluster, set before any library class loads; the tables are created as the start does.
 */
abstract class RegistryFixture {

    /**
     * The "t" prefix plus nanoTime gives a different cluster name on each run, so rows left by
     * earlier runs in the same database are not matched.
     */
    static final String CLUSTER = "t" + System.nanoTime();

    static {
        // The system property test.db.url takes precedence. Otherwise the address is
        // host:port/database, with user, password and dbtype in the query string.
        System.setProperty("mservice.registry.url", System.getProperty("test.db.url",
                "127.0.0.1:5432/mservice?user=mservice&password=mservice&dbtype=PostgreSQL"));
        System.setProperty("clusterName", CLUSTER);
    }

    @BeforeAll
    static void createTables() {
        MserviceCenterTableInit.initDBRegistryTable();
    }

    static RegistrationInfo provider(String serviceKey, String instanceId, String cluster, String fullUrl, String path) {
        RegistrationInfo info = new RegistrationInfo(fullUrl);
        info.setServiceKey(serviceKey);
        info.setInstanceId(instanceId);
        info.setClusterName(cluster);
        // categoryPath is a public field set directly, while the other values go through setters;
        // it may be null.
        info.categoryPath = path;
        return info;
    }

    /**
     * Builds the provider and saves it; the returned object is what deleteRegistyInfo later takes
     * to remove the row.
     */
    static RegistrationInfo register(String serviceKey, String instanceId, String cluster, String fullUrl, String path) {
        RegistrationInfo info = provider(serviceKey, instanceId, cluster, fullUrl, path);
        RegistryDBHelper.saveRegistyInfo(info);
        return info;
    }

    static List<String> providers(String serviceKey, String cluster) {
        // Keeps the order in which queryServiceByServiceKey returns the rows, which some
        // assertions depend on.
        return RegistryDBHelper.queryServiceByServiceKey(serviceKey, cluster).stream()
                .map(r -> r.fullUrl).collect(Collectors.toList());
    }

    /** Sets a time column of the instance's rows in table to that many seconds ago. */
    static void age(String table, String column, String instanceId, int seconds) throws SQLException {
        // The table and column names are pasted into the SQL text and only the time and instance
        // id are bound, so callers pass fixed names only. The time is taken from the JVM's clock.
        // Multiplying by 1000L keeps the sum in long: 3600 gives 3,600,000 ms, and a large number
        // of seconds does not overflow int.
        MserviceCenterDBTools.execute(MserviceCenterDBTools.getDataSource(DBCongfigTypeEnum.DBREGISTRY, null),
                "UPDATE " + table + " SET " + column + " = ? WHERE FINSTANCEID = ?",
                new Object[] {new Timestamp(System.currentTimeMillis() - seconds * 1000L), instanceId});
    }
}
