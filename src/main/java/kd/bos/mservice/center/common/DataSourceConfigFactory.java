/*
 * Builds DBConfig objects for the service center database, either from the instance that MCApi
 * reports or from a connection string read from a system property or environment setting.
 * createFromUrl splits the string into address and query parts and fills a DBInstance with host,
 * port, database, credentials, type and optional pool settings. getDBConfig then turns that
 * instance into a DBConfig through a reflective call to a static fromDBInstance method. Each
 * malformed or missing required part raises KDException.
 */
package kd.bos.mservice.center.common;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.Properties;

import kd.bos.db.DBType;
import kd.bos.db.datasource.DBConfig;
import kd.bos.dc.api.MCApi;
import kd.bos.dc.api.model.DBInstance;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.SystemProperties;

/**
 * 数据库连接信息创建工厂类，主要负责根据配置创建数据库连接
 *
 */
class DataSourceConfigFactory {


    private DataSourceConfigFactory() {
    }

    public static DBConfig create(String ip, Integer port, String user, String pwd, DBType dbType, String dataBase) {
        DBConfig config = new DBConfig();
        return config;
    }

    public static DBConfig createFromMCAPI() {
        return getDBConfig(MCApi.getConfigCenterDBInstance());
    }

    /**
     * After decoding, the string must look like host:port/db?user=u&password=p&dbtype=t,
     * optionally with a prefix ending in '@' before the host. For example,
     * "h:5432/db?user=u&password=p&dbtype=t" gives host h, port 5432 and instance db.
     */
    public static DBConfig createFromUrl(String url) {
        if (url == null || url.trim().length() == 0) {
            throw new KDException(BosErrorCode.bOS, new Object[]{"The value of 'configUrl' is Empty!"});
        }
        url = MserviceCenterUtil.decode(url);
        String[] schemaAndParams = url.split("\\?");
        // Exactly one '?' is required, so a string without parameters, or with a second '?', fails
        // here.
        check(schemaAndParams, 2);
        //最后为数据库地址
        String[] ipPortAndSchema = schemaAndParams[0].split("/");
        // Exactly one '/' is allowed in the address part, so the text before it must be just
        // host:port and the text after it just the database.
        check(ipPortAndSchema, 2);
        //获取实例信息
        DBInstance instance = new DBInstance();
        //数据库地址
        instance.setDBInsatnce(ipPortAndSchema[1]);

        //获取数据库IP和端口
        String[] ipPort = ipPortAndSchema[0].split(":");
        check(ipPort, 2);
        // Only the piece after the last '@' is kept as the host, so anything in front of it is
        // ignored.
        String[] ipInfo = ipPort[0].split("@");
        //获取数据库IP
        instance.setDbip(ipInfo[ipInfo.length - 1]);
        instance.setDbport(ipPort[1]);
        // Turning each '&' into a newline lets Properties.load read every name=value pair. Values
        // are therefore parsed with Properties escaping rules, and a value that contains '&' is
        // split at that point.
        String[] params = schemaAndParams[1].split("&");
        StringBuilder builder = new StringBuilder();
        for (String info : params) {
            builder.append(info).append("\n");
        }
        //准备读取配置信息
        Properties prop = new Properties();
        try (StringReader reader = new StringReader(builder.toString())) {
            prop.load(reader);
        } catch (IOException e) {
            throw new KDException(BosErrorCode.bOS, new Object[]{e});
        }
        // user, password and dbtype are required, and each must be present and non-blank or the
        // check throws.
        instance.setDbuser(prop.getProperty("user"));
        check(instance.getDbuser());
        String dbPassword = prop.getProperty("password");
        check(dbPassword);
        // The password is stored only after passing through MserviceCenterUtil.decode, just as the
        // whole string was at the start.
        instance.setDbpassword(MserviceCenterUtil.decode(dbPassword));
        instance.setDbtype(prop.getProperty("dbtype"));
        check(instance.getDbtype());

        String readonly = prop.getProperty("readonly");
        if (readonly != null && readonly.trim().length() > 0) {
            instance.setReadOnly(readonly.trim());
        }

        String loadfactor = prop.getProperty("loadfactor");
        if (loadfactor != null && loadfactor.trim().length() > 0) {
            instance.setLoadFactor(Integer.parseInt(loadfactor.trim()));
        }

        String isCluster = prop.getProperty("isCluster");
        if (isCluster != null && isCluster.trim().length() > 0) {
            instance.setCluster(Boolean.parseBoolean(isCluster.trim()));
        }

        String dburl = prop.getProperty("dburl");
        // dburl is taken only when isCluster was set to true above, so it depends on isCluster
        // being read first.
        if (instance.isCluster() && dburl != null && dburl.trim().length() > 0) {
            instance.setClusterDbUrl(dburl.trim());
        }

        String dbschema = prop.getProperty("dbschema");
        if (dbschema != null && dbschema.trim().length() > 0) {
            instance.setDbSchema(dbschema.trim());
        }
        //获取连接的相关配置
        Properties properties = new Properties();
        // Pool settings go into a separate Properties object kept under their pool-prefixed names
        // as the instance's default properties. Blank or absent values are not added.
        String poolMinIdle = prop.getProperty("poolMinIdle");
        if (poolMinIdle != null && poolMinIdle.trim().length() > 0) {
            properties.setProperty("poolMinIdle", poolMinIdle.trim());
        }

        String poolMaxWait = prop.getProperty("poolMaxWait");
        if (poolMaxWait != null && poolMaxWait.trim().length() > 0) {
            properties.setProperty("poolMaxWait", poolMaxWait.trim());
        }

        String poolMaxIdle = prop.getProperty("poolMaxIdle");
        if (poolMaxIdle != null && poolMaxIdle.trim().length() > 0) {
            properties.setProperty("poolMaxIdle", poolMaxIdle.trim());
        }

        String poolMaxActive = prop.getProperty("poolMaxActive");
        if (poolMaxActive != null && poolMaxActive.trim().length() > 0) {
            properties.setProperty("poolMaxActive", poolMaxActive.trim());
        }

        String poolInitialSize = prop.getProperty("poolInitialSize");
        if (poolInitialSize != null && poolInitialSize.trim().length() > 0) {
            properties.setProperty("poolInitialSize", poolInitialSize.trim());
        }
        instance.setDefaultProperties(properties);
        return getDBConfig(instance);
    }

    public static DBConfig createFromProperty(String paramKey) {
        String url = SystemProperties.getWithEnv(paramKey);
        return createFromUrl(url);
    }

    /**
     * Rejects null and, for strings, values that are empty or only whitespace.
     */
    private static void check(Object value) {
        if (value == null) {
            throw new KDException(BosErrorCode.bOS, new Object[]{"The datasource config is Error,please Check!"});
        }
        if (value instanceof String) {
            String valueStr = (String) value;
            if (valueStr.trim().length() == 0) {
                throw new KDException(BosErrorCode.bOS, new Object[]{"The datasource config is Error,please Check!"});
            }
        }

    }

    /**
     * Requires the split to yield exactly size pieces, so both too few and too many fail.
     */
    private static void check(String[] infos, int size) {
        if (infos == null || infos.length != size) {
            throw new KDException(BosErrorCode.bOS, new Object[]{"The datasource config is Error,please Check!"});
        }

    }

    /**
     * fromDBInstance is found by name with the signature (DBInstance, String, String) and invoked
     * statically with both strings null. setAccessible lets the call go ahead even if the method
     * is not public. Any failure, including a missing method, is wrapped in KDException.
     */
    private static DBConfig getDBConfig(DBInstance instance) {
        try {
            Class<?> aClass = Class.forName("kd.bos.db.datasource.DBConfig");
            Method fromDBInstance = aClass.getDeclaredMethod("fromDBInstance", DBInstance.class, String.class, String.class);
            fromDBInstance.setAccessible(true);
            DBConfig config = (DBConfig) fromDBInstance.invoke(null, instance, null, null);
            fromDBInstance.setAccessible(false);
            return config;
        } catch (Throwable e) {
            throw new KDException(BosErrorCode.bOS, "get DBConfig error", e);
        }
    }
}
