/*
 * With only the key property set, every layout from Enc plus plain text must decode to "p1". It
 * also checks that a url wrapped in N$P&E: reaches DBConfig with its AES password decoded, and
 * that malformed or too-short values fail.
 */
package kd.bos.mservice.center.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.db.datasource.DBConfig;
import kd.bos.mservice.center.common.decode.EncUtil;

/**
 * Decoding with the built-in encrypter list and the AES/SM4 key in kd.bos.encrypt.encryptKey.
 */
class EncUtilTest {
    static final String KEY = "Kx7pQ2mW9rT4vY8zAbc";

    static {
        System.setProperty("kd.bos.encrypt.encryptKey", KEY);
    }

    @Test
    void eachFormatDecodesAndUrlPasswordReachesDBConfig() throws Exception {
        // The plain "p1" has no prefix and must come back as it is.
        for (String value : List.of(Enc.des("p1"), Enc.abc("p1"), Enc.npe("p1"), Enc.aes(KEY, "p1"),
                Enc.sm4(KEY, "p1", false), "p1")) {
            assertEquals("p1", EncUtil.decode(value), value);
        }
        // the whole url and then its password are decoded
        String url = "127.0.0.1:5432/mservice?user=mservice&password=" + Enc.aes(KEY, "secret") + "&dbtype=PostgreSQL";
        // The outer N$P&E: layer is removed first, then the AES password inside the url. The
        // assertions also show that a PostgreSQL dbtype turns host, port and database into a
        // jdbc:postgresql url.
        DBConfig config = DataSourceConfigFactory.createFromUrl(Enc.npe(url));
        assertEquals("secret", config.getPassword());
        assertEquals("jdbc:postgresql://127.0.0.1:5432/mservice", config.getUrl());
    }

    @Test
    void malformedBodiesFail() {
        // Bodies too short for their layout fail with the decoder's own "bad encrypt data"
        // message.
        for (String value : List.of("d@f*g:p1", "a^b%c:p1", "N$P&E:1234567890123456")) {
            assertEquals("bad encrypt data", assertThrows(RuntimeException.class, () -> EncUtil.decode(value)).getMessage());
        }
        // well-formed layouts whose cipher text is 5 bytes: the cipher's error
        for (String value : List.of(Enc.legacy("d@f*g:", "c2hvcnQ="), "a*sHm:c2hvcnQ=", "s*4Hm:c2hvcnQ=")) {
            // Only a non-null cause is checked here, not the cipher's message.
            assertNotNull(assertThrows(RuntimeException.class, () -> EncUtil.decode(value)).getCause(), value);
        }
    }
}
