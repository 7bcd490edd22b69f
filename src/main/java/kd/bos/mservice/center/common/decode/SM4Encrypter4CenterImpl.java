/*
 * Encrypts and decrypts strings with SM4, using a key and IV obtained from
 * EncryptKeyFactory4Center's key manager. The public encrypt and decrypt methods fetch the cached
 * key and an IV, then call private workers. Those workers build a padded SM4Context and get the
 * lazily created cipher. Under one static lock they either run CBC themselves or hand other modes
 * to an SM4EncrypterLax loaded by class name. In random-IV mode the IV is put in front of the
 * ciphertext and a suffix marks the Base64 result, so decrypt can tell such values from ones made
 * with the fixed IV. Every failure reaches callers as EncryptException.
 */
package kd.bos.mservice.center.common.decode;

import com.google.common.base.Charsets;

import java.io.IOException;

import kd.bos.encrypt.EncryptException;
import kd.bos.encrypt.sm4.SM4Context;
import kd.bos.encrypt.sm4.SM4EncrypterLax;
import kd.bos.encrypt.util.EncryptProperties;
import kd.bos.util.StringUtils;

import org.apache.commons.codec.binary.Base64;

class SM4Encrypter4CenterImpl implements kd.bos.encrypt.sm4.SM4Encrypter{
	/**
	 * 非CBC模式下使用的SM4EncrypterLax实现类
	 */

	private static String SM4_ENCRYPT_LAX_IMPL="kd.bos.encrypt.sm4.SM4EncrypterLaxImpl";

	private static final Object LOCKER = new Object();//构造cipher的锁
	private static final Object LOCKER2 = new Object();//加解密的锁
	
	/**
	 * Key length in bits, used when the key-length property is absent; 128 bits means 16 key
	 * characters are taken.
	 */
	private static final String SM4_DEFAULT_LENGTH = "128";

	
	//默认加解密模式 CBC
    private static final String DEFAULT_CIPHER_ALGORITHM = "CBC";

    //密码缓存
    private byte[] keyBytesFromCache;
    private byte[] ivBytesFromCache;
	
    //加解密模式获取 默认CBC
	private String sm4CipherAlgorithm = DEFAULT_CIPHER_ALGORITHM;
    
    /**
     * Static, but reassigned from the key manager on every constructor call, so the settings read
     * by the newest instance apply to all instances.
     */
    private static boolean IV_MODE_RANDOM_FLAG = false;
    /**
     * Number of leading bytes taken as the IV when decrypting a suffixed value; like the flag
     * above, each constructor sets it.
     */
    private static int ivLength;
    /**
     * Marker appended to random-IV ciphertexts; it is read from the SM4 suffix property once, when
     * the class loads.
     */
    private static String SUFFIX_IV16 =EncryptProperties.getWithEnv(KeyConstants.SM4_SUFFIX,"#s*16");
    
	public SM4Encrypter4CenterImpl(){
		IV_MODE_RANDOM_FLAG = EncryptKeyFactory4Center.getEncrypterKeyManager().isRandomIV();
		ivLength = EncryptKeyFactory4Center.getEncrypterKeyManager().getIvLength();
	}	

	private kd.bos.encrypt.sm4.SM4 cipher = null;
	
	/**
	 * Double-checked lazy creation: the lock is taken only while cipher is null, and initCipher
	 * runs once per instance. Callers must come through here before reading sm4CipherAlgorithm,
	 * because initCipher is what loads the mode.
	 */
	private kd.bos.encrypt.sm4.SM4 getCipherInstance() {
		if(cipher == null) {
			synchronized(LOCKER) {
				if(cipher == null) {
					initCipher();
				}
			}
		}
		return cipher;
	}
	
	
	/**
	 * 初始化cipher，并读取加解密模式
	 */
	private void initCipher() {
		try {
            // Any value other than exactly "CBC" sends work to the SM4EncrypterLax path, because
            // the later comparison is case-sensitive.
            this.sm4CipherAlgorithm = EncryptProperties.getWithEnv(KeyConstants.SM4_CIPHER_ALGORITHM, DEFAULT_CIPHER_ALGORITHM);
            this.cipher = new kd.bos.encrypt.sm4.SM4();
	
		} catch (final Exception ex) {
			throw new EncryptException(
					"Failed to create SM4Encrypt because the cipher initialization is failed, reason:", ex);
		}
	}
	
	/**
	 * 读取key
	 */
	private byte[] getSM4Key(){
		// The key is cached after the first success, so later changes to the key manager or to the
		// key-length property do not reach this instance.
		if(keyBytesFromCache!=null)return keyBytesFromCache;
        String sm4Key = EncryptKeyFactory4Center.getEncrypterKeyManager().getEncryptKey();
        
		String sm4KeyLengthFromZK = EncryptProperties.getWithEnv(KeyConstants.KEY_LENGTH,SM4_DEFAULT_LENGTH);
		// A non-numeric length makes parseInt throw, and the public callers wrap that in
		// EncryptException.
		int sm4KeyLength = Integer.parseInt(sm4KeyLengthFromZK);
        if (StringUtils.isNotEmpty(sm4Key)) {
        	byte[] key = getSM4KeyFromString(sm4Key,sm4KeyLength);
        	keyBytesFromCache = key;
            return key;
        } else {
            throw new EncryptException("get encrypt key failed(encrypt key cannot be empty)");
        }
    }
	
    private byte[] getSM4IV(){
        // In random mode the IV is fetched from the key manager on every call and never cached;
        // otherwise the first IV fetched is kept for the life of the instance.
        if(IV_MODE_RANDOM_FLAG){
            return EncryptKeyFactory4Center.getEncrypterKeyManager().getEncryptIvByte();
        }else{
            if(ivBytesFromCache!=null)return ivBytesFromCache;
            byte[] iv = EncryptKeyFactory4Center.getEncrypterKeyManager().getEncryptIvByte();
            ivBytesFromCache = iv;
            return iv;
        }
	}
	

	/**
	 * 加密
	 *
	 * @param originalStr
	 * @throws EncryptException
	 */
	@Override
	public String encrypt(final String originalStr) throws EncryptException {
		try {		
			byte[] key = getSM4Key();
			return encrypt(originalStr,key,getSM4IV());	
		} catch (final Exception ex) {
			throw new EncryptException(ex);
		}

	}

	/**
	 * 解密
	 */
	@Override
	public String decrypt(final String encryptStr) throws EncryptException {
		try {
			byte[] key = getSM4Key();
            if(IV_MODE_RANDOM_FLAG){
                // A value without the random iv suffix was encrypted with the fixed iv.
                return decrypt(encryptStr,key,EncryptKeyFactory4Center.getEncrypterKeyManager().getFixedIvByte());
            }else{
                return decrypt(encryptStr,key,getSM4IV());
            }
		} catch (final Exception ex) {
			throw new EncryptException(ex);
		}

	}
	
	/**
	 * 加密
	 *
	 * @param originalStr
	 * @param sm4Key
	 * @throws EncryptException
	 */
	public String encrypt(final String originalStr,final String sm4Key,int length) throws EncryptException {
		try {
			byte[] key = getSM4KeyFromString(sm4Key,length);
			// This overload derives both the key and the IV from the same string, so the same
			// bytes serve as both.
			return encrypt(originalStr,key,key);
		} catch (final Exception ex) {
			throw new EncryptException(ex);
		}

	}

	/**
	 * 解密
	 */
	public String decrypt(final String encryptStr,final String sm4Key,int length) throws EncryptException {
		try {
			byte[] key = getSM4KeyFromString(sm4Key,length);
			return decrypt(encryptStr,key,key);
		} catch (final Exception ex) {
			throw new EncryptException(ex);
		}

	}

	/**
	 * 字符串密码转成byte
	 * @param str
	 * @param length
	 * @throws EncryptException
	 */
	private byte[] getSM4KeyFromString(final String str, final int length) throws EncryptException {
		int length8;
		// length is in bits and each key character stands for one byte. With length 128 the string
		// needs at least 16 characters, and its first 16 are used, giving 16 bytes when they are
		// ASCII.
		if (str != null && str.length() >= (length / 8)) {
			length8 = length / 8;
		} else {
			throw new EncryptException("The given SM4 key or iv is too short.");
		}

		byte[] result;
		try {
			result = str.substring(0, length8).getBytes(Charsets.UTF_8);
		} catch (final Exception ex) {
			throw new EncryptException("An error has occurred when getting SM4 key:" + ex.getMessage(), ex);
		}
		return result;
	}

	private String encrypt(final String originalStr,byte[] sm4Key,byte[] ivBytes) throws IOException {
		if (originalStr == null) {
			return null;
		}

		SM4Context ctx = new SM4Context();
		ctx.setPadding(true);
		ctx.setMode(1);
				
		// Getting the cipher first also loads sm4CipherAlgorithm, which the branch below reads.
		kd.bos.encrypt.sm4.SM4 sm4 = getCipherInstance();
		
		// The static lock serializes every encrypt and decrypt across all instances, so setting
		// the key and running the cipher are never interleaved between calls.
		synchronized(LOCKER2) {
			sm4.sm4_setkey_enc(ctx,sm4Key);
			byte[] encrypted;
			if("CBC".equals(this.sm4CipherAlgorithm)) {
				encrypted=sm4.sm4_crypt_cbc(ctx,ivBytes,originalStr.getBytes("UTF-8"));
	            // Only CBC in random-IV mode adds the IV prefix and the suffix. For example, a
	            // 16-byte IV and 32 bytes of ciphertext become 48 bytes, which are Base64 encoded
	            // and followed by SUFFIX_IV16.
	            if(IV_MODE_RANDOM_FLAG){
	            	encrypted = joinIVAndData(ivBytes, encrypted);
	                return new String(Base64.encodeBase64(encrypted)) + SUFFIX_IV16;
	            }				
			}else {
				encrypted=getCacheSM4EncrypterLax().encrypt(originalStr,ctx,sm4);
			}
			return new String(Base64.encodeBase64(encrypted));
		}		
	}


	/**
	 * 解密
	 * CBC模式下自行解密，其他模式交给SM4EncrypterLax。
	 * @param encryptStr
	 * @param sm4Key
	 * @param ivBytes
	 * @throws IOException
	 */
	private String decrypt(final String encryptStr,byte[] sm4Key,byte[] ivBytes) throws IOException {
		if (encryptStr == null) {
			return null;
		}

		String cipherText = encryptStr;

		SM4Context ctx = new SM4Context();
		ctx.setPadding(true);
		ctx.setMode(1);
		
		kd.bos.encrypt.sm4.SM4 sm4 = getCipherInstance();
		synchronized(LOCKER2) {
			sm4.sm4_setkey_dec(ctx,sm4Key);
			byte[] decrypted;
			if("CBC".equals(this.sm4CipherAlgorithm)) {
	            // Values without the suffix fall through to the supplied IV even in random mode,
	            // so fixed-IV values stay decodable.
	            if(IV_MODE_RANDOM_FLAG && isIv16ModeRandomData(cipherText)){
	                // Strips the last occurrence of the suffix, then splits the decoded bytes.
	                // With ivLength 16 and 48 decoded bytes, bytes 0-15 are the IV and bytes 16-47
	                // the data. Fewer decoded bytes than ivLength make the array size negative and
	                // throw.
	                cipherText = cipherText.substring(0, cipherText.lastIndexOf(SUFFIX_IV16));
	                byte[] ivAndData = Base64.decodeBase64(cipherText);
	                byte[] iv = new byte[ivLength];
	                byte[] data = new byte[ivAndData.length-ivLength];
	                System.arraycopy(ivAndData,0,iv,0,ivLength);
	                System.arraycopy(ivAndData,ivLength,data,0,data.length);
	                decrypted=sm4.sm4_crypt_cbc(ctx,iv,data);
	            }else{
	            	decrypted=sm4.sm4_crypt_cbc(ctx,ivBytes,Base64.decodeBase64(cipherText));
	            }				
			}else {
				decrypted=getCacheSM4EncrypterLax().decrypt(Base64.decodeBase64(cipherText),ctx,sm4);
			}
			// Plaintext is always read back as UTF-8, matching the encoding used on encrypt.
			return new String(decrypted,"UTF-8");
		}
		
	}

    /**
     * 判断密文是否带有随机iv的后缀
     * @param encryptStr
     */
    private boolean isIv16ModeRandomData(String encryptStr){
        if(encryptStr.endsWith(SUFFIX_IV16)){
            return true;
        }
        return false;
    }
	
    /**
     * 拼接iv和加密内容数据
     * @param ivByte
     * @param data
     */
    private static byte[] joinIVAndData(byte[] ivByte,byte[] data){
		// The layout is IV bytes followed by ciphertext, the order decrypt expects when it splits
		// at ivLength.
		byte[] r = new byte[ivByte.length + data.length];
		System.arraycopy(ivByte, 0, r, 0, ivByte.length);
		System.arraycopy(data, 0, r, ivByte.length, data.length);
		return r;
    }

	/**
	 * 获取缓存的SM4EncrypterLax
	 */
	private SM4EncrypterLax getCacheSM4EncrypterLax() {
		return SM4EncrypterLaxHolder.sm4EncrypterLax;
	}
	
	/**
	 * 缓存SM4EncrypterLax
	 */
	private static class SM4EncrypterLaxHolder{
		
		/**
		 * Holder idiom: the lax implementation is created by reflection only when a non-CBC call
		 * first needs it. If loading fails, the class initializer throws EncryptException.
		 */
		private static SM4EncrypterLax sm4EncrypterLax=null;
		
		static {
			try {
				sm4EncrypterLax=(SM4EncrypterLax) Class.forName(SM4_ENCRYPT_LAX_IMPL).newInstance();
			}catch(Exception e) {
				throw new EncryptException(e);
			}
		}
	}

}
