/*
 * Stand-in for the host platform's SM4 encrypter interface.
 */
package kd.bos.encrypt.sm4;

public interface SM4Encrypter {

    String encrypt(String originalStr);

    String decrypt(String encryptStr);
}
