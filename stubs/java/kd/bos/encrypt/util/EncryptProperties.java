/*
 * Stand-in for the host platform's encryption settings: read like every other setting.
 */
package kd.bos.encrypt.util;

import kd.bos.util.SystemProperties;

public class EncryptProperties {

    public static String getWithEnv(String key) {
        return SystemProperties.getWithEnv(key);
    }

    public static String getWithEnv(String key, String defaultValue) {
        String value = getWithEnv(key);
        return value == null ? defaultValue : value;
    }

    public static int getInteger(String key, int defaultValue) {
        String value = getWithEnv(key);
        try {
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
