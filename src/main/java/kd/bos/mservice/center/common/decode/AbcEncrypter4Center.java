/*
 * Decodes text framed by the Base64 forms of "Hello" and "kdpassword". The middle part is
 * reversed, its middle character is removed, and the rest is run through the inherited decoder and
 * read as UTF-8. Everything from the last occurrence of the built-in key onward is then cut off.
 * The key is the first line of a classpath resource, and an IOException while reading it makes
 * class initialisation fail.
 */
package kd.bos.mservice.center.common.decode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import kd.bos.encrypt.EncryptException;
import kd.bos.encrypt.impl.EncrypterUtil;

@Deprecated
class AbcEncrypter4Center extends PrefixMatchableEncrypter4Center {
	private static final String BUILTIN_RESOURCE = "/kd/bos/des/deskey.txt";
	private static final String BUILTIN_KEY;
	private static final String KDPASSWORD_BASE64;
	private static final String HELLO_BASE64;

	public AbcEncrypter4Center() {
		super("a^b%c:");
	}

	private String getKey() {
		return BUILTIN_KEY;
	}

	protected String decode0(String text) {
		int prefixLength = HELLO_BASE64.length();
		int suffixIndex = text.indexOf(KDPASSWORD_BASE64);
		String encodeStr = text.substring(prefixLength, suffixIndex);
		encodeStr = EncrypterUtil.reverse(encodeStr);
		StringBuilder builder = new StringBuilder(encodeStr);
		// Length 5 removes index 2 and length 6 removes index 2 as well, so the removed character
		// is the middle one, or the left one of the two middles.
		if (encodeStr.length() % 2 != 0) {
			builder.deleteCharAt(encodeStr.length() / 2);
		} else {
			builder.deleteCharAt((encodeStr.length() - 1) / 2);
		}

		encodeStr = builder.toString();

		byte[] bytes = decoder.decode(encodeStr);
		String original = new String(bytes, StandardCharsets.UTF_8);
		int fromIndex = 1;
		int curindex = 0;
		int lastindex = 0;
		// The search starts at index 1. If the key is never found, lastindex stays 0 and the
		// result is an empty string.
		while ((curindex = original.indexOf(this.getKey(), fromIndex)) >= 0) {
			lastindex = curindex;
			fromIndex = curindex + 1;
		}

		original = original.substring(0, lastindex);
		return original;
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

	static {
		try (InputStream in = AbcEncrypter4Center.class.getResourceAsStream(BUILTIN_RESOURCE)) {
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			BUILTIN_KEY = br.readLine();
		} catch (IOException e) {
			throw new EncryptException(e);
		}
		KDPASSWORD_BASE64 = new String(encoder.encode("kdpassword".getBytes()));
		HELLO_BASE64 = new String(encoder.encode("Hello".getBytes()));
	}
}
