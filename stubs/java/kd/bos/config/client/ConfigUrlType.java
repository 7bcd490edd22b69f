/*
 * Stand-in for the host platform's config url types (the text before "@" in its configUrl
 * setting).
 */
package kd.bos.config.client;

public enum ConfigUrlType {
    zookeeper, db, nacos
}
