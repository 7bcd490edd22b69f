/*
 * Stand-in for the host platform's admin-side config source interface, with the form field
 * description (ConfigMetaItem) the host builds its url form from.
 */
package kd.bos.config.client.configcenter;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.config.client.ConfigUrlType;

public interface KConfigCenterSourceSave {

    void init(String url, String clusterName);

    void save(String configAppName, String configType, Map<String, Object> properties);

    void delete(String configAppName, String configType, Set<String> keys);

    List<ConfigDTO> getData(String configAppName, String configType);

    List<ConfigDTO> getAllData();

    List<String> getConfigNames();

    List<ConfigMetaItem> getSupportedTypesMetaData();

    default ConfigMetaItem buildConfigMetaItem(ConfigUrlType type, String key, String displayName, String description,
            boolean required, boolean password) {
        return new ConfigMetaItem(type, key, displayName, description, required, password);
    }

    class ConfigMetaItem {
        private final ConfigUrlType type;
        private final String key;
        private final String displayName;
        private final String description;
        private final boolean required;
        private final boolean password;
        private boolean comboBox;
        private List<ComboBoxOption> comboBoxOptions;

        public ConfigMetaItem(ConfigUrlType type, String key, String displayName, String description, boolean required,
                boolean password) {
            this.type = type;
            this.key = key;
            this.displayName = displayName;
            this.description = description;
            this.required = required;
            this.password = password;
        }

        public String getKey() {
            return key;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getDescription() {
            return description;
        }

        public void setComboBox(boolean comboBox) {
            this.comboBox = comboBox;
        }

        public List<ComboBoxOption> getComboBoxOptions() {
            return comboBoxOptions;
        }

        public void setComboBoxOptions(List<ComboBoxOption> comboBoxOptions) {
            this.comboBoxOptions = comboBoxOptions;
        }
    }

    class ComboBoxOption {
        private final String name;
        private final String value;

        public ComboBoxOption(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }
}
