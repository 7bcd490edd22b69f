/*
 * Stand-in for the host platform's EncryptUtils: DES (ECB, PKCS#5 padding) of Base64 text, with
 * the first 8 bytes of the built-in key resource kd/bos/des/deskey.txt as the key.
 */
package kd.bos.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class EncryptUtils {

    public static String decrypt(String data) throws Exception {
        String key;
        try (InputStream in = EncryptUtils.class.getResourceAsStream("/kd/bos/des/deskey.txt")) {
            key = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).readLine();
        }
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES")
                .generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.UTF_8))));
        return new String(cipher.doFinal(Base64.getDecoder().decode(data)), StandardCharsets.UTF_8);
    }
}
