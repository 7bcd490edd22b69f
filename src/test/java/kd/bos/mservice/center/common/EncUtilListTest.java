/*
 * The static block removes the encrypt key, selects random ivs, and configures a default and a
 * list. The tests then check which forms decode, which pass through unchanged, and that AES
 * refuses without a key.
 */
package kd.bos.mservice.center.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.encrypt.EncryptException;
import kd.bos.mservice.center.common.decode.EncUtil;

/**
 * Decoding with a configured default and list (one class in it can't be loaded), random SM4 ivs (a
 * value without the suffix keeps the fixed iv) and no kd.bos.encrypt.encryptKey: the key comes from
 * the built-in resource.
 */
class EncUtilListTest {
    static {
        // Clears any key left by other test classes running in the same JVM.
        System.clearProperty("kd.bos.encrypt.encryptKey");
        System.setProperty("kd.bos.encrypt.iv.mode", "random");
        String p = "kd.bos.mservice.center.common.decode.";
        System.setProperty("kd.bos.encrypt.default.4center", p + "NPEncrypter4Center");
        // The first entry can't be loaded. The test expects it to be skipped rather than failing
        // the list.
        System.setProperty("kd.bos.encrypt.all.4center", "no.such.Encrypter," + p + "KSM4Encrypter4Center," + p + "KAESEncrypter4Center");
    }

    @Test
    void unloadableClassIsSkippedAndBothSm4FormsDecode() throws Exception {
        // NPE is reachable only as the configured default, because it is not in the list.
        assertEquals("p1", EncUtil.decode(Enc.npe("p1")));
        assertEquals("p1", EncUtil.decode(Enc.sm4(Enc.AES_KEY, "p1", true)));
        assertEquals("p1", EncUtil.decode(Enc.sm4(Enc.AES_KEY, "p1", false)));
        // not listed: plain text
        for (String value : new String[] {Enc.des("p1"), Enc.abc("p1")}) {
            // DES and the a^b%c: form are not configured, so they come back unchanged.
            assertEquals(value, EncUtil.decode(value));
        }
    }

    @Test
    void aesRefusesWithoutEncryptKey() throws Exception {
        // The expected message part is checked, and the full message is shown if it is missing.
        EncryptException e = assertThrows(EncryptException.class, () -> EncUtil.decode(Enc.aes(Enc.AES_KEY, "p1")));
        assertTrue(e.getMessage().contains("cannot init AESEncrypt"), e.getMessage());
    }
}
