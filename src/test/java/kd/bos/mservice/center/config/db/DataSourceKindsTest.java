/*
 * Checks which connection-pool library MserviceCenterDBTools builds and that a failed query gives
 * its connection back. The pool kind comes from a system property read when a pool is created.
 * Pools are cached by url, so each kind is given its own poolMaxActive value, and therefore its
 * own url and a newly built pool.
 */
package kd.bos.mservice.center.config.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.ResultSet;
import java.sql.SQLException;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.junit.jupiter.api.Test;

import com.alibaba.druid.pool.DruidDataSource;
import com.zaxxer.hikari.HikariDataSource;

import kd.bos.config.client.configcenter.ConfigType;
import kd.bos.config.client.configcenter.KConfigCenterFactory;
import kd.bos.config.client.configcenter.KConfigCenterSourceSave;
import kd.bos.mservice.center.common.DBCongfigTypeEnum;
import kd.bos.mservice.center.common.MserviceCenterDBTools;
import kd.bos.mservice.center.common.ResultHandler;

/**
 * The pool kind comes from the setting mservice.center.datasource.type; pools are cached per
 * url, so each kind gets its own url (poolMaxActive).
 */
class DataSourceKindsTest {

    private final String cluster = "t" + System.nanoTime();

    /** Saves and reads a key through a database url with poolMaxActive=size, then returns its pool. */
    private DataSource pool(String kind, int size) {
        // Must be set before the first use of this url. Once a pool exists for a url it is reused,
        // whatever the property says later.
        System.setProperty("mservice.center.datasource.type", kind);
        String url = DBConfigCenterTest.URL + "&poolMaxActive=" + size;
        KConfigCenterSourceSave source = KConfigCenterFactory.getSourceForSave(ConfigType.DB, url, cluster);
        // A separate app per size keeps the three pools' rows apart within the one cluster.
        source.save("app" + size, "prop", new HashMap<>(Map.of("k", "v")));
        assertEquals(Map.of("k", "v"), DBConfigCenterTest.toMap(source.getData("app" + size, "prop")));
        return MserviceCenterDBTools.getDataSource(DBCongfigTypeEnum.DBCONFIG_SERVER, url);
    }

    /** A query that fails gives its connection back: with one connection, the next query still runs. */
    @Test
    void failedQueryReleasesItsConnection() throws Exception {
        System.setProperty("mservice.center.datasource.type", "hikari");
        // One connection and a 1000 ms wait mean that a connection still held after the failure
        // would make the second query time out.
        DataSource one = MserviceCenterDBTools.getDataSource(DBCongfigTypeEnum.DBCONFIG_SERVER,
                DBConfigCenterTest.URL + "&poolMaxActive=1&poolMaxWait=1000");
        ResultHandler first = new ResultHandler() {
            @Override
            protected Object doHandle(ResultSet resultSet) throws SQLException {
                // Reads column 1 of the first row; for "select 1" that gives 1.
                resultSet.next();
                return resultSet.getInt(1);
            }
        };
        // The table does not exist, so the statement itself throws before the handler ever runs.
        assertThrows(SQLException.class, () -> MserviceCenterDBTools.query(one, "select 1 from nowhere", null, first));
        assertEquals(1, (Integer) MserviceCenterDBTools.query(one, "select 1", null, first));
    }

    @Test
    void settingPicksThePoolKind() {
        // Sizes 4, 5 and 6 give three different urls, so three pools are built. Each library
        // reports its maximum pool size through its own getter.
        assertEquals(4, assertInstanceOf(HikariDataSource.class, pool("hikari", 4)).getMaximumPoolSize());
        assertEquals(5, assertInstanceOf(BasicDataSource.class, pool("dbcp", 5)).getMaxTotal());
        assertEquals(6, assertInstanceOf(DruidDataSource.class, pool("druid", 6)).getMaxActive());
    }
}
