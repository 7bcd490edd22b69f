/*
 * Encrypts and decrypts strings with AES, and the encrypted side is Base64 text. One Cipher per
 * instance is created lazily from the configured transformation and reused. Each call
 * reinitialises it under the static LOCKER2, so encrypt and decrypt run one at a time across all
 * instances. The methods without a key argument use a key and IV read once from the key manager
 * and then cached. The overloads that take a key string derive both the key and the IV from that
 * string. Failures come out as EncryptException.
 */
package kd.bos.mservice.center.common.decode;

import com.google.common.base.Charsets;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.encrypt.EncryptException;
import kd.bos.encrypt.aes.AESEncrypter;
import kd.bos.util.StringUtils;

import org.apache.commons.codec.binary.Base64;

class AESEncrypterImpl4Center implements AESEncrypter {
	private static final Object LOCKER = new Object();
	private static final Object LOCKER2 = new Object();
	// 密钥算法
	private static final String KEY_ALGORITHM = "AES";
	private static final String AES_DEFAULT_LENGTH = "128";
	private static final String DEFAULT_CIPHER_ALGORITHM = "AES";
	private Cipher cipher = null;
	private SecretKeySpec keyFromCache = null;
	private IvParameterSpec ivBytesFromCache;
	private SecureRandom secureRandom = new SecureRandom();
	private String aesCipherAlgorithm = "AES";

	public AESEncrypterImpl4Center() {
	}

	private Cipher getCipherInstance() {
		// Double-checked lazy creation. LOCKER is static, so instances share the lock while each
		// keeps its own cipher.
		if (this.cipher == null) {
			synchronized (LOCKER) {
				if (this.cipher == null) {
					initCipher();
				}
			}
		}
		return cipher;
	}

	// 获取Cipher
	private void initCipher() {
		// The cipher is created only if the encrypt-key property or "redis.serversForSession" is
		// set; otherwise initialisation throws EncryptException. This method also sets
		// aesCipherAlgorithm, which cipherInit reads to choose how to initialise.
		boolean isZkReaded = StringUtils.isNotEmpty(System.getProperty(KeyConstants.ENCRYPT_KEY))
				|| StringUtils.isNotEmpty(System.getProperty("redis.serversForSession"));

		 if (isZkReaded) {
			try {
				// Falls back to plain "AES" when the property is unset.
				aesCipherAlgorithm = System.getProperty(KeyConstants.AES_CIPHER_ALGORITHM, DEFAULT_CIPHER_ALGORITHM);
				cipher = Cipher.getInstance(aesCipherAlgorithm);
			} catch (Exception ex) {
				throw new EncryptException("Failed to create AESEncrypt because the cipher initialization is failed, reason:",
						ex);
			}
		} else {
			throw new EncryptException(
					"cannot init AESEncrypt, because the AES_KEY[MC-Key:kd.bos.encrypt.encryptKey]from zookeeper) is still null.");
		}
	}

	private SecretKeySpec getAesKey() {
		// Key and IV are cached together on the first successful call. The IV is read only when
		// the key is non-empty, so a cached key always has its IV.
		if (this.keyFromCache != null) {
			return this.keyFromCache;
		}
		String aesKey = EncryptKeyFactory4Center.getEncrypterKeyManager().getEncryptKey();
		String aesKeyLengthFromZK = System.getProperty(KeyConstants.KEY_LENGTH, AES_DEFAULT_LENGTH);
		// The key length is in bits and defaults to 128. A non-numeric setting throws
		// NumberFormatException, which the public callers wrap in EncryptException.
		int aesKeyLength = Integer.parseInt(aesKeyLengthFromZK);
		if (StringUtils.isNotEmpty(aesKey)) {
			SecretKeySpec key = getAESKeyFromString(aesKey, aesKeyLength);
			this.keyFromCache = key;
			String ivFromZK = EncryptKeyFactory4Center.getEncrypterKeyManager().getEncryptIvKey();
			this.ivBytesFromCache = getAESIvFromString(ivFromZK);
			return key;
		} else {
			throw new EncryptException("get encrypt key failed(encrypt key cannot be empty)");
		}
	}

	public String encrypt(String originalStr) throws EncryptException {
		try {
			SecretKeySpec key = getAesKey();
			IvParameterSpec iv = this.ivBytesFromCache;
			return encrypt(originalStr, key, iv);
		} catch (Exception ex) {
			throw new EncryptException(ex);
		}
	}

	@Override
	public String decrypt(String encryptStr) throws EncryptException {
		try {
			Key key = getAesKey();
			IvParameterSpec iv = this.ivBytesFromCache;
			return decrypt(encryptStr, key, iv);
		} catch (Exception ex) {
			throw new EncryptException(ex);
		}
	}

	public String encrypt(String originalStr, String aesKey, int length) throws EncryptException {
		try {
			SecretKeySpec key = getAESKeyFromString(aesKey, length);
			// The IV comes from the same string as the key.
			IvParameterSpec iv = getAESIvFromString(aesKey);
			return encrypt(originalStr, key, iv);
		} catch (Exception ex) {
			throw new EncryptException(ex);
		}
	}

	public String decrypt(String encryptStr, String aesKey, int length) throws EncryptException {
		try {
			Key key = getAESKeyFromString(aesKey, length);
			IvParameterSpec iv = getAESIvFromString(aesKey);
			return decrypt(encryptStr, key, iv);
		} catch (Exception ex) {
			throw new EncryptException(ex);
		}
	}

	private SecretKeySpec getAESKeyFromBuiltinResource(int length) {
		try {
			// 获取文件输入流并读取
			try (InputStream in = this.getClass().getResourceAsStream("/kd/bos/aes/aeskey.txt")) {
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				String keyLine = br.readLine();
				SecretKeySpec key = getAESKeyFromString(keyLine, length);
				return key;
			}
		} catch (IOException e) {
			throw new EncryptException(e);
		}
	}

	private SecretKeySpec getAESKeyFromString(String keyStr, int length) throws EncryptException {
		// Uses the first length/8 characters of the string. With length 128 that is 16 characters,
		// which gives 16 bytes for single-byte UTF-8 text. A shorter string is rejected.
		if (keyStr == null || keyStr.length() < length / 8) {
			throw new EncryptException("The given AES key is too short.");
		}
		try {
			byte[] keyBytes = keyStr.substring(0, length / 8).getBytes(Charsets.UTF_8);
			SecretKeySpec key = new SecretKeySpec(keyBytes, KEY_ALGORITHM);
			return key;
		} catch (Exception ex) {
			throw new EncryptException("An error has occurred when getting AES key:" + ex.getMessage(), ex);
		}
	}

	private IvParameterSpec getAESIvFromString(String ivStr) throws EncryptException {
		if (ivStr == null || ivStr.length() < 16) {
			throw new EncryptException("The given AES IvKey is too short.");
		}

		try {
			// Takes the first 16 bytes of the UTF-8 encoding, which is the AES block size.
			IvParameterSpec iv = new IvParameterSpec(ivStr.getBytes(Charsets.UTF_8), 0, 16);
			return iv;
		} catch (Exception ex) {
			throw new EncryptException("An error has occurred when getting AES IvKey:" + ex.getMessage(), ex);
		}
	}

	private void cipherInit(int mode, Key aesKey, IvParameterSpec iv)
			throws InvalidAlgorithmParameterException, InvalidKeyException {
		if (getCipherInstance() == null) {
			throw new EncryptException("Failed to create encrypt because the cipher initialization is failed");
		}
		// Plain "AES" and any "AES/ECB..." transformation take no IV, so they are initialised with
		// the key and a SecureRandom; every other mode gets the IV.
		if (aesCipherAlgorithm.equals(DEFAULT_CIPHER_ALGORITHM)
				|| aesCipherAlgorithm.startsWith(DEFAULT_CIPHER_ALGORITHM + "/ECB")) {
			getCipherInstance().init(mode, aesKey, this.secureRandom);
		} else {
			getCipherInstance().init(mode, aesKey, iv);
		}
	}

	private String encrypt(String originalStr, SecretKeySpec aesKey, IvParameterSpec iv) throws InvalidKeyException,
			BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException {
		// Null passes through as null before any cipher work.
		if (originalStr == null) {
			return null;
		}
		byte[] bytes;
		// Init and doFinal must stay in one synchronized block; otherwise another thread could
		// reinitialise the shared cipher between the two calls.
		synchronized (LOCKER2) {
			cipherInit(Cipher.ENCRYPT_MODE, aesKey, iv);
			bytes = getCipherInstance().doFinal(originalStr.getBytes(Charsets.UTF_8));
		}
		String str = new String(Base64.encodeBase64(bytes));
		return str;
	}

	private String decrypt(String encryptStr, Key aesKey, IvParameterSpec iv)
			throws InvalidKeyException, IOException, BadPaddingException, IllegalBlockSizeException,
			InvalidAlgorithmParameterException {
		if (encryptStr == null) {
			return null;
		}
		byte[] bytes = Base64.decodeBase64(encryptStr);
		byte[] result;
		synchronized (LOCKER2) {
			cipherInit(Cipher.DECRYPT_MODE, aesKey, iv);
			result = getCipherInstance().doFinal(bytes);
		}
		return new String(result, Charsets.UTF_8);
	}
}
