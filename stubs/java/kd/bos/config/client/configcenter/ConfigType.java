/*
 * Stand-in for the host platform's config center kinds, from which KConfigCenterFactory picks the
 * save class.
 */
package kd.bos.config.client.configcenter;

public enum ConfigType {
    ZK, DB, NACOS
}
