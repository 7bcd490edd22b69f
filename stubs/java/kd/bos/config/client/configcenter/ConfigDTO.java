/*
 * Stand-in for the host platform's ConfigDTO: one key of one app and config type.
 */
package kd.bos.config.client.configcenter;

public class ConfigDTO {
    private final String clusterName;
    private final String configAppName;
    private final String configType;
    private final String key;
    private final Object value;

    public ConfigDTO(String clusterName, String configAppName, String configType, String key, Object value) {
        this.clusterName = clusterName;
        this.configAppName = configAppName;
        this.configType = configType;
        this.key = key;
        this.value = value;
    }

    public String getConfigAppName() {
        return configAppName;
    }

    public String getConfigType() {
        return configType;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }
}
