/*
 * Creates a pooled JDBC DataSource for the service center from a DBConfig, using DBCP, Druid or
 * Hikari according to a type string; any unrecognized type gets Hikari. Caller properties use
 * neutral names such as maxTotal and maxWait, and transProperties first renames them in place to
 * the chosen library's names using the three key maps. Each builder starts from pool sizes in
 * DBConfig and overlays the caller's properties. DBCP and Druid also overlay DBConfig's default
 * properties and then force connection, validation and eviction settings through putConstants.
 * Errors during construction are rethrown as KDException.
 */
package kd.bos.mservice.center.common;

import com.alibaba.druid.filter.stat.StatFilterContext;
import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.pool.DruidDataSourceFactory;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import kd.bos.db.DBType;
import kd.bos.db.datasource.DBConfig;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.trace.instrument.druid.DruidStatFilterContextListener;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.commons.dbcp2.BasicDataSourceFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据库连接创建器
 *
 */
class DataSourceInfoCreator {

    private static final Logger logger = LoggerFactory.getLogger(DataSourceInfoCreator.class);
    /**
     * Maps neutral keys to DBCP names; only maxWait actually changes, to maxWaitMillis.
     */
    private static final Map<String, String> dbcp_keymap = new HashMap<>();
    private static final Map<String, String> druid_keymap = new HashMap<>();
    /**
     * An empty target name marks a key with no Hikari counterpart, so transProperties deletes it.
     */
    private static final Map<String, String> hikari_keymap = new HashMap<>();

    static {
        // Format : Current_Key -> NewKey
        // dbcp
        dbcp_keymap.put("initialSize", "initialSize");
        dbcp_keymap.put("maxTotal", "maxTotal");
        dbcp_keymap.put("maxIdle", "maxIdle");
        dbcp_keymap.put("minIdle", "minIdle");
        dbcp_keymap.put("maxWait", "maxWaitMillis");
        // druid
        druid_keymap.put("initialSize", "initialSize");
        druid_keymap.put("maxTotal", "maxActive");
        druid_keymap.put("maxIdle", "maxIdle");
        druid_keymap.put("minIdle", "minIdle");
        druid_keymap.put("maxWait", "maxWait");
        // hikari
        hikari_keymap.put("initialSize", "");
        hikari_keymap.put("maxTotal", "maximumPoolSize");
        hikari_keymap.put("maxIdle", "");
        hikari_keymap.put("minIdle", "minimumIdle");
        hikari_keymap.put("maxWait", "connectionTimeout");
    }


    /**
     * 用于重新规划替换defaultProps参数名和key
     */
    private static void transProperties(Properties defaultProps, String type) {
        // Null or empty properties need no renaming; an unknown type also returns with the
        // properties unchanged.
        if (defaultProps == null || defaultProps.isEmpty()) {
            return;
        }

        Map<String, String> keyMap;
        switch (type) {
            case "dbcp":
                keyMap = dbcp_keymap;
                break;
            case "druid":
                keyMap = druid_keymap;
                break;
            case "hikari":
                keyMap = hikari_keymap;
                break;
            default:
                return;
        }

        // For each mapped key, identical names are skipped and empty targets are deleted.
        // Otherwise the value moves to the new name unless that name is already set, in which case
        // the existing new-name value wins and the old key is still dropped. For druid,
        // {maxTotal=50} becomes {maxActive=50}, and {maxTotal=50, maxActive=20} becomes
        // {maxActive=20}.
        for (String oldKey : new HashSet<>(keyMap.keySet())) {
            String newKey = keyMap.get(oldKey);
            if (newKey.equals(oldKey)) {
                continue;
            }
            if (newKey.length() == 0) {
                defaultProps.remove(oldKey);
                continue;
            }
            String value = defaultProps.getProperty(oldKey);
            if (value != null) {
                if (!defaultProps.containsKey(newKey)) {
                    defaultProps.put(newKey, value);
                }
                defaultProps.remove(oldKey);
            }
        }
    }

    /**
     * type must not be null, since a switch on a null String throws; every other unmatched value
     * falls through to Hikari.
     */
    static DataSource createDataSource(DBConfig dbInfo, Properties defaultProps, String type) {
        transProperties(defaultProps, type);
        switch (type) {
            case "dbcp":
                return createDBCPDataSource(dbInfo, defaultProps);
            case "druid":
                // Keeps the pool maximum under both maxTotal and maxActive. After transProperties
                // the caller's value normally sits under maxActive, so it is copied to maxTotal as
                // well.
                if (defaultProps != null) {
                    if (defaultProps.containsKey("maxTotal")) {
                        defaultProps.setProperty("maxActive", defaultProps.getProperty("maxTotal"));
                    } else if (defaultProps.containsKey("maxActive")) {
                        defaultProps.setProperty("maxTotal", defaultProps.getProperty("maxActive"));
                    }
                }
                return createDruidDataSource(dbInfo, defaultProps);
            case "hikari":
            default:
                return createHikariDataSource(dbInfo, defaultProps);
        }
    }

    /**
     * Pool wait, minimum idle and maximum size come from DBConfig first, together with a fixed
     * 10-minute idle timeout and 10-second validation timeout. Any Hikari-named keys in
     * defaultProps then override these values.
     */
    private static DataSource createHikariDataSource(DBConfig dbInfo, Properties defaultProps) {
        try {
            Properties props = new Properties();

            if (defaultProps != null) {
                props.putAll(defaultProps);
            }
            props.putAll(dbInfo.getDefaultProperties());

            HikariConfig config = new HikariConfig();
            long idleTimeout = TimeUnit.MINUTES.toMillis(10);
            long validationTimeout = TimeUnit.SECONDS.toMillis(10);
            long maxLifetime = 0;// No limit
            config.setConnectionTimeout(dbInfo.getPoolMaxWait());
            config.setMinimumIdle(dbInfo.getPoolMinIdle());
            config.setMaximumPoolSize(dbInfo.getPoolMaxActive());
            config.setIdleTimeout(idleTimeout);
            config.setValidationTimeout(validationTimeout);
            config.setMaxLifetime(maxLifetime);

            // A malformed number stops the remaining overrides but does not fail creation. If
            // connectionTimeout is "abc", parsing throws at once, so minimumIdle and the later
            // keys keep their DBConfig or fixed values and a warning is logged.
            try {
                if (defaultProps != null) {
                    if (defaultProps.containsKey("connectionTimeout"))
                        config.setConnectionTimeout(Long.parseLong(defaultProps.getProperty("connectionTimeout")));
                    if (defaultProps.containsKey("minimumIdle"))
                        config.setMinimumIdle(Integer.parseInt(defaultProps.getProperty("minimumIdle")));
                    if (defaultProps.containsKey("maximumPoolSize"))
                        config.setMaximumPoolSize(Integer.parseInt(defaultProps.getProperty("maximumPoolSize")));
                    if (defaultProps.containsKey("idleTimeout"))
                        config.setIdleTimeout(Long.parseLong(defaultProps.getProperty("idleTimeout")));
                    if (defaultProps.containsKey("validationTimeout"))
                        config.setValidationTimeout(Long.parseLong(defaultProps.getProperty("validationTimeout")));
                    if (defaultProps.containsKey("maxLifetime"))
                        config.setMaxLifetime(Long.parseLong(defaultProps.getProperty("maxLifetime")));
                }
            } catch (Throwable e) {
                String error = String.format("The config of datasource is incorrect,default config will be used. error_config=%s", defaultProps);
                logger.warn(error, e);
            }

            // Driver, URL and credentials come only from DBConfig, so defaultProps cannot change
            // them for Hikari.
            config.setDriverClassName(dbInfo.getDriver());
            config.setJdbcUrl(dbInfo.getUrl());
            config.setUsername(dbInfo.getUser());
            config.setPassword(dbInfo.getPassword());
            config.setConnectionTestQuery("SELECT 1");
            config.setPoolName("bos-mservice-center");
            config.setAutoCommit(true);
            return new HikariDataSource(config);
        } catch (Exception e) {
            throw new KDException(e,
                    BosErrorCode.dataSource, new Object[]{e.getMessage() + "\nurl=" + dbInfo.getUrl()});
        }
    }

    /**
     * Later puts win: first DBConfig pool sizes, then caller properties, then DBConfig default
     * properties, then putConstants, and finally the two return-time flags. For example, DBConfig
     * max active 20 with caller maxTotal=50 gives a pool limit of 50, unless DBConfig's own
     * default properties also set maxTotal.
     */
    private static DataSource createDBCPDataSource(DBConfig dbInfo, Properties defaultProps) {
        try {
            Properties props = new Properties();
            props.setProperty("initialSize", String.valueOf(dbInfo.getPoolInitialSize()));
            props.setProperty("minIdle", String.valueOf(dbInfo.getPoolMinIdle()));
            props.setProperty("maxIdle", String.valueOf(dbInfo.getPoolMaxIdle()));
            props.setProperty("maxTotal", String.valueOf(dbInfo.getPoolMaxActive()));
            props.setProperty("maxWaitMillis", String.valueOf(dbInfo.getPoolMaxWait()));
            // Turns off removal of abandoned connections both on borrow and during maintenance.
            props.setProperty("removeAbandonedOnBorrow", Boolean.FALSE.toString());
            props.setProperty("removeAbandonedOnMaintenance", Boolean.FALSE.toString());
            if (defaultProps != null) {
                props.putAll(defaultProps);
            }
            props.putAll(dbInfo.getDefaultProperties());
            putConstants(dbInfo, props);

            props.setProperty("rollbackOnReturn", "false");
            props.setProperty("enableAutocommitOnReturn", "true");

            BasicDataSource ds = BasicDataSourceFactory.createDataSource(props);
            ds.setJmxName("bos-mservice-center");
            ds.setDefaultAutoCommit(Boolean.TRUE);
            return ds;
        } catch (Exception e) {
            throw new KDException(e,
                    BosErrorCode.dataSource, new Object[]{e.getMessage()});
        }
    }

    /**
     * Layers properties in the same order as DBCP, using Druid's maxActive and maxWait names.
     * After the pool is built, the stat filter is added and a tracing listener is registered with
     * the shared StatFilterContext on every call.
     */
    private static DataSource createDruidDataSource(DBConfig dbInfo, Properties defaultProps) {
        try {
            Properties props = new Properties();
            props.setProperty("initialSize", String.valueOf(dbInfo.getPoolInitialSize()));
            props.setProperty("minIdle", String.valueOf(dbInfo.getPoolMinIdle()));
            props.setProperty("maxIdle", String.valueOf(dbInfo.getPoolMaxIdle()));
            props.setProperty("maxActive", String.valueOf(dbInfo.getPoolMaxActive()));
            props.setProperty("maxWait", String.valueOf(dbInfo.getPoolMaxWait()));

            if (defaultProps != null) {
                props.putAll(defaultProps);
            }
            props.putAll(dbInfo.getDefaultProperties());
            putConstants(dbInfo, props);

            DruidDataSource ds = (DruidDataSource) DruidDataSourceFactory.createDataSource(props);
            ds.setName("bos-mservice-center");
            ds.setDefaultAutoCommit(true);
            ds.addFilters("stat");

            StatFilterContext.getInstance().addContextListener(new DruidStatFilterContextListener());

            return ds;
        } catch (Exception e) {
            throw new KDException(e,
                    BosErrorCode.dataSource, new Object[]{e.getMessage()});
        }
    }

    /**
     * driverClassName keeps any value an earlier layer supplied, while url, username, password,
     * auto-commit, validation and eviction settings always overwrite earlier layers.
     */
    private static void putConstants(DBConfig dbInfo, Properties props) {
        if (props.getProperty("driverClassName") == null)
            props.setProperty("driverClassName", dbInfo.getDriver());
        props.setProperty("url", dbInfo.getUrl());
        props.setProperty("username", dbInfo.getUser());
        props.setProperty("password", dbInfo.getPassword());
        props.setProperty("defaultAutoCommit", "true");
        String validationQuery = "SELECT 1";
        // For Oracle, DM and YasDB the check query becomes "SELECT 1 FROM DUAL"; every other
        // database type uses "SELECT 1".
        if (dbInfo.getDBType() == DBType.Oracle
                || dbInfo.getDBType() == DBType.DM
                || dbInfo.getDBType() == DBType.YasDB) {
            validationQuery += " FROM DUAL";
        }
        props.setProperty("validationQuery", validationQuery);
        props.setProperty("testOnBorrow", "true");
        props.setProperty("testWhileIdle", "true");
        props.setProperty("timeBetweenEvictionRunsMillis", "600000");// 10 min
        props.setProperty("timeBetweenConnectErrorMillis", "180000");// 3 min
    }
}
