/*
 * Stand-in for the host platform's interface of the SM4 modes other than CBC.
 */
package kd.bos.encrypt.sm4;

import java.io.IOException;

public interface SM4EncrypterLax {

    byte[] encrypt(String original, SM4Context ctx, SM4 sm4) throws IOException;

    byte[] decrypt(byte[] cipherBytes, SM4Context ctx, SM4 sm4) throws IOException;
}
