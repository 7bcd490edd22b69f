/*
 * Stand-in for the host platform's EncrypterUtil: the string helpers the legacy formats use.
 */
package kd.bos.encrypt.impl;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

public class EncrypterUtil {

    public static String reverse(String value) {
        return new StringBuilder(value).reverse().toString();
    }

    public static byte[] hex2Bytes(String hex) {
        try {
            return Hex.decodeHex(hex);
        } catch (DecoderException e) {
            throw new IllegalArgumentException("bad hex data", e);
        }
    }
}
