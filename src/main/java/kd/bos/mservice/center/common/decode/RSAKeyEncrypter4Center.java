/*
 * Decrypts prefixed values with RSA, using either a private or a public key chosen by isPrivate at
 * construction. The key comes from one encoded key string or from a modulus and exponent pair, and
 * RSAEncrypterUtil rebuilds it on every decode.
 */
package kd.bos.mservice.center.common.decode;

import java.security.PrivateKey;
import java.security.PublicKey;

import kd.bos.encrypt.impl.RSAEncrypterUtil;

class RSAKeyEncrypter4Center extends PrefixMatchableEncrypter4Center {
    private String publicKeyString = null;
    private String privateKeyString = null;
    private String module = null;
    private String privateExponent = null;
    private String publicExponent = null;
    private boolean isPrivate;

    public RSAKeyEncrypter4Center() {
        super("p@p$r:");
    }

    /**
     * isPrivate decides which key field receives key; a null Boolean throws NullPointerException
     * when unboxed.
     */
    public RSAKeyEncrypter4Center(String prefix, String key, Boolean isPrivate) {
        super(prefix);
        this.isPrivate = isPrivate;
        if (isPrivate) {
            this.privateKeyString = key;
        } else {
            this.publicKeyString = key;
        }
    }

    public RSAKeyEncrypter4Center(String prefix, String moduleStr, String exponent, Boolean isPrivate) {
        super(prefix);
        this.isPrivate = isPrivate;
        this.module = moduleStr;
        if (isPrivate) {
            this.privateExponent = exponent;
        } else {
            this.publicExponent = exponent;
        }
    }

    /**
     * A non-null module selects the modulus and exponent form; otherwise the stored key string is
     * used.
     */
    private PrivateKey preparePrivateKey() throws Exception {
        if (module != null) {
            return RSAEncrypterUtil.getPrivateKey(module, privateExponent);
        }
        return RSAEncrypterUtil.getPrivateKey(privateKeyString);
    }

    private PublicKey preparePublicKey() throws Exception {
        if (module != null) {
            return RSAEncrypterUtil.getPublicKey(module, publicExponent);
        }
        return RSAEncrypterUtil.getPublicKey(publicKeyString);
    }

    @Override
    protected String decode0(String str) {
        // Any failure while building the key or decrypting is wrapped in a RuntimeException, so
        // callers see no checked exception.
        try {
            if (isPrivate) {
                PrivateKey key = preparePrivateKey();
                return RSAEncrypterUtil.decrypt(str, key);
            } else {
                PublicKey key = preparePublicKey();
                return RSAEncrypterUtil.decrypt(str, key);
            }
        } catch (Exception ex) {
            throw new RuntimeException("RSA encrypt error,", ex);
        }
    }

    @Override
    protected boolean checkEncrypt(String str) {
        return true;
    }
}
