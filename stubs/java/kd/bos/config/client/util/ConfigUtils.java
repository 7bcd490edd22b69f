/*
 * Stand-in for the host platform's ConfigUtils, reading the host's configUrl setting
 * ("<type>@<address>", e.g. zookeeper@127.0.0.1:2181?rootPath=/kd).
 */
package kd.bos.config.client.util;

import kd.bos.util.SystemProperties;
import kd.bos.zk.ZKFactory;

public class ConfigUtils {

    private static final String CONFIG_URL = "configUrl";

    public static String getConfigUrlType() {
        String url = SystemProperties.getWithEnv(CONFIG_URL);
        if (url == null || url.indexOf('@') < 0) {
            return null;
        }
        return url.substring(0, url.indexOf('@'));
    }

    /**
     * The ZooKeeper node that holds one app's keys of one type, as ZKConfigCenterSourceSaveImpl
     * writes it: root path of the configUrl setting + cluster + "/config/" + app + "/" + type.
     */
    public static String getConfigPath(String clusterName, String configAppName, String configType) {
        return ZKFactory.getZkRootPath(SystemProperties.getWithEnv(CONFIG_URL)) + clusterName + "/config/"
                + configAppName + "/" + configType;
    }
}
