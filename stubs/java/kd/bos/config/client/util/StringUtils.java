/*
 * Stand-in for the host platform's config client StringUtils; the same helpers as kd.bos.util's.
 */
package kd.bos.config.client.util;

public class StringUtils extends kd.bos.util.StringUtils {
}
