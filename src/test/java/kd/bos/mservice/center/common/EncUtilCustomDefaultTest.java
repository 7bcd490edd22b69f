/*
 * The static block installs the KMS sample as custom default and switches SM4 to ECB. The test
 * then decodes a custom value, a legacy DES value and an SM4 ECB value.
 */
package kd.bos.mservice.center.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.mservice.center.common.decode.EncUtil;

/**
 * Decoding with a custom default from the host's extensions (the KMS sample, custEn:) and SM4 in ECB.
 */
class EncUtilCustomDefaultTest {
    static final String KEY = "Kx7pQ2mW9rT4vY8zAbc";

    static {
        String p = "kd.bos.mservice.center.common.decode.";
        System.setProperty("extension." + p + "MatchableEncrypter4Center.customdefault", p + "KmsEncrypterSample4Center");
        System.setProperty("kd.bos.encrypt.CustEncryptConfig", "c");
        System.setProperty("kd.bos.encrypt.encryptKey", KEY);
        System.setProperty("kd.bos.encrypt.sm4Algorithm", "ECB");
    }

    @Test
    void customDefaultJoinsBuiltInsAndSm4EcbDecodes() throws Exception {
        // ECB takes no iv. The key's first 16 characters are used.
        String ecb = "s*4Hm:" + Enc.b64(Enc.crypt("SM4/ECB/PKCS5Padding", KEY, null, "p1"));
        for (String value : List.of("custEn:p1", Enc.des("p1"), ecb)) {
            // The value itself is the failure message, so a failing case names its input.
            assertEquals("p1", EncUtil.decode(value), value);
        }
    }
}
