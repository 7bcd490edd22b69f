/*
 * Stand-in for the host platform's SM4Util: the hex helper this library calls.
 */
package kd.bos.encrypt.sm4;

import org.apache.commons.codec.binary.Hex;

public class SM4Util {

    public static String getHexString(byte[] data) {
        return Hex.encodeHexString(data);
    }
}
