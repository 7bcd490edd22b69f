/*
 * Names of configuration properties for the center decode code. EncrypterFactory4Center reads
 * ENCRYPTER and ALL_ENCRYPTER, and MCEncryptKeyManager4CenterImpl reads ENCRYPT_KEY, all through
 * EncryptProperties.getWithEnv.
 */
package kd.bos.mservice.center.common.decode;

class KeyConstants {
    static final String KEY_LENGTH = "kd.bos.encrypt.keyLength";

    static final String ENCRYPT_KEY = "kd.bos.encrypt.encryptKey";
    static final String ENCRYPT_IV_MODE = "kd.bos.encrypt.iv.mode";
    static final String ENCRYPT_IV_LENGTH = "kd.bos.encrypt.iv.length";

    static final String ENCRYPT_IVKEY = "kd.bos.encrypt.encryptIvKey";
    static final String SM4_CIPHER_ALGORITHM = "kd.bos.encrypt.sm4Algorithm";

    static final String AES_CIPHER_ALGORITHM = "kd.bos.encrypt.aesAlgorithm";

    /**
     * Its value is a fully qualified class name, loaded by reflection as the default encrypter.
     */
    static final String ENCRYPTER = "kd.bos.encrypt.default.4center";

    /**
     * Comma-separated class names; when set, this replaces the built-in list.
     */
    static final String ALL_ENCRYPTER = "kd.bos.encrypt.all.4center";

    static final String KEY_MANAGER_CLASSNAME = "kd.bos.encrypt.keyManager.4center";

    static final String SM4_SUFFIX = "kd.bos.encrypt.sm4.suffix";
}
