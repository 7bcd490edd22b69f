/*
 * Base for encrypters recognised by a fixed leading marker. match and isEncrypted test startsWith.
 * decode strips the marker, asks the subclass's checkEncrypt, and then calls decode0.
 */
package kd.bos.mservice.center.common.decode;

import java.util.Base64;

abstract class PrefixMatchableEncrypter4Center implements MatchableEncrypter4Center {

    private String prefix;

    public static final Base64.Encoder encoder = Base64.getEncoder();
    public static final Base64.Decoder decoder = Base64.getDecoder();

    public PrefixMatchableEncrypter4Center(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public boolean match(String str) {
        return str.startsWith(prefix);
    }

    @Override
    public boolean isEncrypted(String str) {
        return this.match(str);
    }

    @Override
    public String decode(String str) {
        // decode does not call match first, so it drops prefix.length() characters even from a
        // string without the marker; a payload rejected by checkEncrypt raises RuntimeException.
        String encodeStr = str.substring(prefix.length());
        if (checkEncrypt(encodeStr)) {
            return decode0(encodeStr);
        }
        throw new RuntimeException("bad encrypt data");
    }

    protected abstract String decode0(String str);

    protected abstract boolean checkEncrypt(String str);
}
