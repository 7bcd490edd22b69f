/*
 * Decrypts values that carry its prefix by passing the remainder to an AESEncrypterImpl4Center.
 * checkEncrypt accepts anything, so the prefix match alone decides whether this encrypter is used.
 */
package kd.bos.mservice.center.common.decode;

import kd.bos.encrypt.aes.AESEncrypter;

class KAESEncrypter4Center extends PrefixMatchableEncrypter4Center {
    AESEncrypter aesInstance = new AESEncrypterImpl4Center();

    public KAESEncrypter4Center() {
        super("a*sHm:");
    }

    @Override
    public String decode0(String str) {
        return aesInstance.decrypt(str);
    }

    @Override
    protected boolean checkEncrypt(String str) {
        return true;
    }
}
