/*
 * Maps each kind of database configuration to the system property key that holds its connection
 * URL; valueOfType finds a kind by its type name.
 */
package kd.bos.mservice.center.common;

import java.util.Locale;

/**
 * 数据库配置枚举
 *
 */
public enum DBCongfigTypeEnum {
    DBREGISTRY("registry", "mservice.registry.url"),
    DBCONFIG_CLIENT("config_client", "configUrl"),
    DBCONFIG_SERVER("config_server", "configUrl");
    private String type;
    private String configKey;

    public String getType() {
        return type;
    }

    public String getConfigKey() {
        return configKey;
    }

    DBCongfigTypeEnum(String type, String configKey) {
        this.type = type;
        this.configKey = configKey;
    }

    /**
     * Lowercases the input with the English locale before comparing, so "CONFIG_CLIENT" finds
     * DBCONFIG_CLIENT. An unknown name returns null. The type must not be null because it is
     * lowercased.
     */
    public static DBCongfigTypeEnum valueOfType(String type) {
        DBCongfigTypeEnum[] values = values();
        for (DBCongfigTypeEnum value : values) {
            if (value.type.equals(type.toLowerCase(Locale.ENGLISH))) {
                return value;
            }
        }
        return null;
    }
}
