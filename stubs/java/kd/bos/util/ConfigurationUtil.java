/*
 * Stand-in for the host platform's ConfigurationUtil. The host pushes setting changes to
 * observers; here the setting is read once and handed to the observer when it is set.
 */
package kd.bos.util;

import java.util.function.Consumer;

public class ConfigurationUtil {

    public static boolean observeBoolean(String key, boolean defaultValue, Consumer<Boolean> observer) {
        String value = SystemProperties.getWithEnv(key);
        boolean result = value == null ? defaultValue : Boolean.parseBoolean(value.trim());
        if (value != null) {
            observer.accept(result);
        }
        return result;
    }
}
