/*
 * Works like the AES variant, but uses an SM4Encrypter4CenterImpl created in the constructor.
 * Prefixed values are stripped and decrypted, and checkEncrypt never rejects the remainder.
 */
package kd.bos.mservice.center.common.decode;

import kd.bos.encrypt.sm4.SM4Encrypter;

class KSM4Encrypter4Center extends PrefixMatchableEncrypter4Center {

    SM4Encrypter sm4Instance =null;

    public KSM4Encrypter4Center() {
        super("s*4Hm:");
        sm4Instance = new SM4Encrypter4CenterImpl();
    }

    @Override
    public String decode0(String str) {
        return sm4Instance.decrypt(str);
    }

    @Override
    protected boolean checkEncrypt(String str) {
        return true;
    }
}
