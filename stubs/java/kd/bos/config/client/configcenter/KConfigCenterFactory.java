/*
 * Stand-in for the host platform's config center factory: picks the admin-side class by config
 * type and inits it with the url and cluster.
 */
package kd.bos.config.client.configcenter;

import kd.bos.mservice.center.config.db.DBConfigCenterSourceSaveImpl;
import kd.bos.mservice.center.config.nacos.NacosConfigCenterSourceSaveImpl;
import kd.bos.mservice.center.config.zookeeper.ZKConfigCenterSourceSaveImpl;

public class KConfigCenterFactory {

    public static KConfigCenterSourceSave getSourceForSave(ConfigType configType, String configUrl, String clusterName) {
        KConfigCenterSourceSave source;
        switch (configType) {
            case ZK:
                source = new ZKConfigCenterSourceSaveImpl();
                break;
            case DB:
                source = new DBConfigCenterSourceSaveImpl();
                break;
            case NACOS:
                source = new NacosConfigCenterSourceSaveImpl();
                break;
            default:
                throw new IllegalArgumentException("unknown config type " + configType);
        }
        source.init(configUrl, clusterName);
        return source;
    }
}
