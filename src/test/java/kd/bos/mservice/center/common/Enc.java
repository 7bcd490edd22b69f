/*
 * Builds, for the decoder tests, every encrypted layout EncUtil reads. The cipher forms go through
 * crypt with keys loaded from the classpath resources, and the legacy forms are wrapped by legacy.
 */
package kd.bos.mservice.center.common;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Makes the encrypted forms EncUtil decodes, with the same ciphers and keys.
 */
final class Enc {
    /**
     * Loaded when the class is initialised. A missing resource fails inside firstLine and surfaces
     * as an IllegalStateException during class initialisation.
     */
    static final String DES_KEY = firstLine("/kd/bos/des/deskey.txt");
    static final String AES_KEY = firstLine("/kd/bos/aes/aeskey.txt");

    static String firstLine(String resource) {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(Enc.class.getResourceAsStream(resource), UTF_8))) {
            return r.readLine();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /** d@f*g: and a^b%c: bodies: a filler in the middle, reversed, between Base64 "Hello" and "kdpassword". */
    static String legacy(String prefix, String body) {
        // The filler goes at half the body's length. For "abcd", m is 2, giving "abxcd", which
        // reverses to "dcxba". For "abc", m is 1, giving "axbc".
        int m = body.length() / 2;
        String filled = body.substring(0, m) + "x" + body.substring(m);
        return prefix + b64("Hello".getBytes(UTF_8)) + new StringBuilder(filled).reverse() + b64("kdpassword".getBytes(UTF_8));
    }

    static String des(String text) throws Exception {
        // DES in ECB mode with the key's first 8 characters and no iv.
        return legacy("d@f*g:", b64(crypt("DES/ECB/PKCS5Padding", DES_KEY.substring(0, 8), null, text)));
    }

    /** a^b%c: the text and the built-in key as marker, in Base64. */
    static String abc(String text) {
        // No cipher: the body is just the text with the key appended, in Base64.
        return legacy("a^b%c:", b64((text + DES_KEY).getBytes(UTF_8)));
    }

    /** N$P&E: 16 digits, hex of (24-byte key + text), '+', filled to 128 x 2^n chars. */
    static String npe(String text) {
        // For "p1": the 26 bytes give 52 hex characters, so s has 16 + 52 + 1 = 69 characters. 128
        // already exceeds that, so 59 zeros are appended.
        String s = "1234567890123456" + Hex.encodeHexString(("PLACEHOLDER_NPE_KEY_0000" + text).getBytes(UTF_8)) + "+";
        int n = 128;
        while (n < s.length()) {
            n *= 2;
        }
        return "N$P&E:" + s + "0".repeat(n - s.length());
    }

    static String aes(String key, String text) throws Exception {
        // AES in ECB mode with the key's first 16 characters.
        return "a*sHm:" + b64(crypt("AES/ECB/PKCS5Padding", key, null, text));
    }

    /** s*4Hm: CBC with the key as iv; a random iv goes before the data, with the suffix #s*16. */
    static String sm4(String key, String text, boolean randomIv) throws Exception {
        // The fixed iv is the key's first 16 characters. In random mode those bytes are
        // overwritten, and the iv travels in front of the cipher text.
        byte[] iv = key.substring(0, 16).getBytes(UTF_8);
        if (randomIv) {
            new SecureRandom().nextBytes(iv);
        }
        byte[] data = crypt("SM4/CBC/PKCS5Padding", key, iv, text);
        if (!randomIv) {
            return "s*4Hm:" + b64(data);
        }
        byte[] joined = new byte[16 + data.length];
        System.arraycopy(iv, 0, joined, 0, 16);
        System.arraycopy(data, 0, joined, 16, data.length);
        return "s*4Hm:" + b64(joined) + "#s*16";
    }

    static byte[] crypt(String transformation, String key, byte[] iv, String text) throws Exception {
        // The algorithm is the part of the transformation before the first '/'.
        String algorithm = transformation.substring(0, transformation.indexOf('/'));
        // SM4 goes through the BouncyCastle provider. DES and AES go through the JDK's own
        // providers.
        Cipher cipher = "SM4".equals(algorithm) ? Cipher.getInstance(transformation, new BouncyCastleProvider())
                : Cipher.getInstance(transformation);
        // DES takes 8 key characters, AES and SM4 take 16. A shorter key throws
        // StringIndexOutOfBoundsException.
        SecretKeySpec spec = new SecretKeySpec(key.substring(0, "DES".equals(algorithm) ? 8 : 16).getBytes(UTF_8), algorithm);
        if (iv == null) {
            cipher.init(Cipher.ENCRYPT_MODE, spec);
        } else {
            cipher.init(Cipher.ENCRYPT_MODE, spec, new IvParameterSpec(iv));
        }
        return cipher.doFinal(text.getBytes(UTF_8));
    }
}
