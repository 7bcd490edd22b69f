/*
 * Three entry points build a DBConfig from a url, a property key or the MC API through
 * DataSourceConfigFactory. All three share one private step that turns the config into a pool.
 */
package kd.bos.mservice.center.common;

import javax.sql.DataSource;

import kd.bos.db.datasource.DBConfig;
import kd.bos.util.SystemProperties;

/**
 * Creates the pooled data sources of MserviceCenterDBTools. The pool kind (hikari, dbcp or druid)
 * comes from the setting mservice.center.datasource.type, hikari when unset.
 */
public class DataSourceFactory {

    private static final String DATASOURCE_TYPE = "mservice.center.datasource.type";

    public static DataSource createDataSourceFromUrl(String url) {
        return createDataSource(DataSourceConfigFactory.createFromUrl(url));
    }

    public static DataSource createDataSourceFromProperty(String configKey) {
        return createDataSource(DataSourceConfigFactory.createFromProperty(configKey));
    }

    public static DataSource createDataSourceFromMCAPI() {
        return createDataSource(DataSourceConfigFactory.createFromMCAPI());
    }

    private static DataSource createDataSource(DBConfig config) {
        // The pool kind is read on every call, so a change to the setting affects later pools
        // only. The value is trimmed, so " druid " gives "druid". The second argument to
        // DataSourceInfoCreator is always null here.
        String type = SystemProperties.getWithEnv(DATASOURCE_TYPE);
        return DataSourceInfoCreator.createDataSource(config, null, type == null ? "hikari" : type.trim());
    }
}
