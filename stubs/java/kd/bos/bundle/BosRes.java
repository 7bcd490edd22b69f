/*
 * Stand-in for the host platform's BosRes (its resource bundles can't be had): returns the
 * default text, with the arguments filled in where there are any.
 */
package kd.bos.bundle;

import java.text.MessageFormat;

public class BosRes {

    public static String get(String bundle, String key, String defaultText, Object... args) {
        return args == null || args.length == 0 ? defaultText : MessageFormat.format(defaultText, args);
    }
}
