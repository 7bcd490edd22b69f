/*
 * Supplies the encryption key and derives the IV from it. In random mode each call returns fresh
 * random bytes. Otherwise the IV is the encryptIvKey setting or, when that is empty, the key
 * itself, and it must be at least the IV length.
 */
package kd.bos.mservice.center.common.decode;

import com.google.common.base.Charsets;

import java.security.SecureRandom;

import kd.bos.encrypt.EncryptException;
import kd.bos.encrypt.sm4.SM4Util;
import kd.bos.util.StringUtils;

interface EncryptKeyManager4Center {
	SecureRandom secureRandom = new SecureRandom();
	// 获取encryptKey
	String getEncryptKey();

	// 获取aes 向量，当zk上不存在值时，使用encryptKey
	default String getEncryptIvKey() {
		if (isRandomIV()) {
			// Uses half the IV length in random bytes and returns them as a hex string, so the
			// default length 16 gives 8 bytes and 16 hex characters.
			byte[] data = new byte[getIvLength()/ 2];
			secureRandom.nextBytes(data);
			return SM4Util.getHexString(data);
		}
		String ivFromZK = System.getProperty(KeyConstants.ENCRYPT_IVKEY);
		if (StringUtils.isEmpty(ivFromZK)) {
			ivFromZK = getEncryptKey();
		}
		// Unlike getFixedIvByte, this returns the whole string and does not cut it to the IV
		// length.
		if (ivFromZK == null || ivFromZK.length() < getIvLength()) {
			throw new EncryptException("The given iv is too short.");
		}
		return ivFromZK;
	}

    //返回ivKey的byte[]
	default byte[] getEncryptIvByte() {
		if (isRandomIV()) {
			byte[] data = new byte[getIvLength()];
			secureRandom.nextBytes(data);
			return data;
		}
		return getFixedIvByte();
	}

	// The fixed iv: the setting kd.bos.encrypt.encryptIvKey, else the encryptKey, cut to the iv length.
	default byte[] getFixedIvByte() {
		String ivFromZKStr = System.getProperty(KeyConstants.ENCRYPT_IVKEY);
		if (StringUtils.isEmpty(ivFromZKStr)) {
			ivFromZKStr = getEncryptKey();
		}
		if (ivFromZKStr == null || ivFromZKStr.length() < getIvLength()) {
			throw new EncryptException("The given iv is too short.");
		}
		byte[] ivFromZK = ivFromZKStr.substring(0, getIvLength()).getBytes(Charsets.UTF_8);
		return ivFromZK;
	}

	default boolean isRandomIV() {
		return EncryptKeyFactory4Center.isRandomIV();
	}

	default int getIvLength() {
		return EncryptKeyFactory4Center.getIvLength();
	}
}
