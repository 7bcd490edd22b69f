/*
 * Stand-in for the host platform's SM4 cipher, over BouncyCastle's SM4 engine. Setting the key
 * also sets the direction; padding is PKCS#7.
 */
package kd.bos.encrypt.sm4;

import java.io.IOException;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

public class SM4 {

    public void sm4_setkey_enc(SM4Context ctx, byte[] key) {
        ctx.mode = SM4Context.ENCRYPT;
        ctx.key = key.clone();
    }

    public void sm4_setkey_dec(SM4Context ctx, byte[] key) {
        ctx.mode = SM4Context.DECRYPT;
        ctx.key = key.clone();
    }

    public byte[] sm4_crypt_cbc(SM4Context ctx, byte[] iv, byte[] input) throws IOException {
        return crypt(ctx, CBCBlockCipher.newInstance(new SM4Engine()), iv, input);
    }

    /**
     * Electronic code book mode, which SM4EncrypterLaxImpl uses.
     */
    public byte[] sm4_crypt_ecb(SM4Context ctx, byte[] input) throws IOException {
        return crypt(ctx, new SM4Engine(), null, input);
    }

    private byte[] crypt(SM4Context ctx, BlockCipher mode, byte[] iv, byte[] input) throws IOException {
        BufferedBlockCipher cipher = ctx.padding ? new PaddedBufferedBlockCipher(mode) : new BufferedBlockCipher(mode);
        KeyParameter key = new KeyParameter(ctx.key);
        cipher.init(ctx.mode == SM4Context.ENCRYPT, iv == null ? key : new ParametersWithIV(key, iv));
        byte[] output = new byte[cipher.getOutputSize(input.length)];
        try {
            int length = cipher.processBytes(input, 0, input.length, output, 0);
            length += cipher.doFinal(output, length);
            byte[] result = new byte[length];
            System.arraycopy(output, 0, result, 0, length);
            return result;
        } catch (InvalidCipherTextException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
