/*
 * Stand-in for the host platform's AES encrypter interface.
 */
package kd.bos.encrypt.aes;

public interface AESEncrypter {

    String decrypt(String encryptStr);
}
