/*
 * Handles its format: after the prefix comes a 16-character numeric header, then a hex field up to
 * the first '+'. Decoding hex-decodes that field, drops as many leading bytes as
 * NPE_KEY.getBytes() yields, and reads the rest as UTF-8.
 */
package kd.bos.mservice.center.common.decode;

import com.google.common.base.Charsets;

import java.util.regex.Pattern;

import kd.bos.encrypt.impl.EncrypterUtil;

@Deprecated
class NPEncrypter4Center extends PrefixMatchableEncrypter4Center {

    private static final String NPE_KEY = "PLACEHOLDER_NPE_KEY_0000";
    private static final int NUMBERLENGTH = 128;
    private static final int MAXNUMBERLENGTH = 4096;


    public NPEncrypter4Center() {
        super("N$P&E:");
    }

    @Override
    protected String decode0(String str) {
        String encodeStr = str.substring(16, str.indexOf("+"));
        byte[] bytes = EncrypterUtil.hex2Bytes(encodeStr);
        byte[] keyByte = NPE_KEY.getBytes();
        byte[] resutlByte = new byte[bytes.length - keyByte.length];
        for (int i = 0; i < resutlByte.length; i++) {
            resutlByte[i] = bytes[i + keyByte.length];
        }
        return new String(resutlByte, Charsets.UTF_8);
    }

    @Override
    protected boolean checkEncrypt(String str) {
        // 判断非空
        if (str == null || str.trim().length() == 0) {
            return false;
        }
        // 判断长度是否符合要求，且前16位是否为数字
        int strlength = str.length();
        // && binds tighter than ||. A length of 128 passes outright; otherwise length/128 must be
        // even and the length must divide 4096. So 256 (quotient 2) and 512 (quotient 4) pass, but
        // 384 (quotient 3) fails.
        if (strlength == NUMBERLENGTH || strlength / NUMBERLENGTH % 2 == 0 && MAXNUMBERLENGTH % strlength == 0) {
            if (str.indexOf("+") > 0) {
                String prefix = str.substring(0, 16);
                Pattern pattern = Pattern.compile("^-?[0-9]\\d*$");
                return pattern.matcher(prefix).find();
            }
        }
        return false;
    }
}
