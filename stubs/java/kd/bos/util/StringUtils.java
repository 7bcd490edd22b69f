/*
 * Stand-in for the host platform's StringUtils: the members this library calls.
 */
package kd.bos.util;

public class StringUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static String getEmpty() {
        return "";
    }
}
