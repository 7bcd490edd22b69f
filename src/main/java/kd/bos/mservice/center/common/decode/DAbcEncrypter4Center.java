/*
 * Applies the same framing, reversal and middle-character removal as the Abc variant, but hands
 * the remaining text to EncryptUtils.decrypt. Any failure in slicing or decrypting is rethrown as
 * RuntimeException.
 */
package kd.bos.mservice.center.common.decode;

import kd.bos.encrypt.impl.EncrypterUtil;
import kd.bos.util.EncryptUtils;

@Deprecated
class DAbcEncrypter4Center extends PrefixMatchableEncrypter4Center {
	private static final String KDPASSWORD_BASE64 = new String(encoder.encode("kdpassword".getBytes()));
	private static final String HELLO_BASE64 = new String(encoder.encode("Hello".getBytes()));

	public DAbcEncrypter4Center() {
		super("d@f*g:");
	}

	public String decode0(String text) {
		try {
			int prefixLength = HELLO_BASE64.length();
			int suffixIndex = text.indexOf(KDPASSWORD_BASE64);
			// Slices from the end of the prefix to the first occurrence of the suffix marker.
			String encodeStr = text.substring(prefixLength, suffixIndex);
			encodeStr = EncrypterUtil.reverse(encodeStr);
			StringBuilder builder = new StringBuilder(encodeStr);
			if (encodeStr.length() % 2 != 0) {
				builder.deleteCharAt(encodeStr.length() / 2);
			} else {
				builder.deleteCharAt((encodeStr.length() - 1) / 2);
			}

			encodeStr = builder.toString();
			String original = EncryptUtils.decrypt(encodeStr);
			return original;
		} catch (Exception ex) {
			throw new RuntimeException("decrypt error,", ex);
		}
	}

	@Override
	protected boolean checkEncrypt(String text) {
		if (text == null || text.trim().length() == 0) {
			return false;
		}

		if (!text.startsWith(HELLO_BASE64) || !text.endsWith(KDPASSWORD_BASE64)) {
			return false;
		}

		return true;
	}

}
