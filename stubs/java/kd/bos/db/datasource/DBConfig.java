/*
 * Stand-in for the host platform's DBConfig: driver, JDBC url, credentials and pool figures of
 * one database. Built from a DBInstance for PostgreSQL and MariaDB/MySQL.
 */
package kd.bos.db.datasource;

import java.util.Locale;
import java.util.Properties;

import kd.bos.db.DBType;
import kd.bos.dc.api.model.DBInstance;

public class DBConfig {
    private String driver;
    private String url;
    private String user;
    private String password;
    private DBType dbType;
    private int poolMinIdle = 1;
    private int poolMaxIdle = 10;
    private int poolMaxActive = 10;
    private long poolMaxWait = 30000;
    private int poolInitialSize = 1;
    private Properties defaultProperties = new Properties();

    public DBConfig() {
    }

    /**
     * The second and third arguments (null from this library's only caller) are not used.
     */
    private static DBConfig fromDBInstance(DBInstance instance, String unused1, String unused2) {
        DBConfig config = new DBConfig();
        String type = instance.getDbtype().trim().toLowerCase(Locale.ENGLISH);
        String address = instance.getDbip() + ":" + instance.getDbport();
        String schema = instance.getDbSchema();
        if ("postgresql".equals(type)) {
            config.dbType = DBType.PostgreSQL;
            config.driver = "org.postgresql.Driver";
            config.url = "jdbc:postgresql://" + address + "/" + instance.getDBInstance()
                    + (schema == null ? "" : "?currentSchema=" + schema);
        } else if ("mysql".equals(type) || "mariadb".equals(type)) {
            config.dbType = "mysql".equals(type) ? DBType.MySQL : DBType.MariaDB;
            config.driver = "org.mariadb.jdbc.Driver";
            config.url = "jdbc:mariadb://" + address + "/" + (schema == null ? instance.getDBInstance() : schema);
        } else {
            throw new IllegalArgumentException("unsupported dbtype " + instance.getDbtype());
        }
        if (instance.isCluster() && instance.getClusterDbUrl() != null) {
            config.url = instance.getClusterDbUrl();
        }
        config.user = instance.getDbuser();
        config.password = instance.getDbpassword();
        Properties properties = instance.getDefaultProperties();
        if (properties != null) {
            config.defaultProperties = properties;
            config.poolMinIdle = Integer.parseInt(properties.getProperty("poolMinIdle", String.valueOf(config.poolMinIdle)));
            config.poolMaxIdle = Integer.parseInt(properties.getProperty("poolMaxIdle", String.valueOf(config.poolMaxIdle)));
            config.poolMaxActive = Integer.parseInt(properties.getProperty("poolMaxActive", String.valueOf(config.poolMaxActive)));
            config.poolMaxWait = Long.parseLong(properties.getProperty("poolMaxWait", String.valueOf(config.poolMaxWait)));
            config.poolInitialSize = Integer.parseInt(properties.getProperty("poolInitialSize", String.valueOf(config.poolInitialSize)));
        }
        return config;
    }

    public Properties getDefaultProperties() {
        return defaultProperties;
    }

    public long getPoolMaxWait() {
        return poolMaxWait;
    }

    public int getPoolMinIdle() {
        return poolMinIdle;
    }

    public int getPoolMaxActive() {
        return poolMaxActive;
    }

    public int getPoolMaxIdle() {
        return poolMaxIdle;
    }

    public int getPoolInitialSize() {
        return poolInitialSize;
    }

    public String getDriver() {
        return driver;
    }

    public String getUrl() {
        return url;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public DBType getDBType() {
        return dbType;
    }
}
