/*
 * Stand-in for the host platform's Encrypters: decodes a setting value in any of the host's
 * encrypted formats, the same list this library's decoder reads; plain text passes.
 */
package kd.bos.encrypt;

import kd.bos.mservice.center.common.decode.EncUtil;

public class Encrypters {

    public static String decode(String value) {
        return EncUtil.decode(value);
    }
}
