/*
 * Stand-in for the host platform's SM4 encrypter of the modes other than CBC: ECB.
 */
package kd.bos.encrypt.sm4;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class SM4EncrypterLaxImpl implements SM4EncrypterLax {

    @Override
    public byte[] encrypt(String original, SM4Context ctx, SM4 sm4) throws IOException {
        return sm4.sm4_crypt_ecb(ctx, original.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public byte[] decrypt(byte[] cipherBytes, SM4Context ctx, SM4 sm4) throws IOException {
        return sm4.sm4_crypt_ecb(ctx, cipherBytes);
    }
}
