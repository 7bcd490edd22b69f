/*
 * Loads the key manager once, at class initialisation. The class named by the key-manager setting,
 * or MCEncryptKeyManager4CenterImpl by default, is instantiated reflectively; a failure is logged
 * and makes class initialisation fail. The IV settings are also fixed at load time: random mode
 * applies when the setting equals "random", and the IV length defaults to 16.
 */
package kd.bos.mservice.center.common.decode;

import kd.bos.encrypt.EncryptException;
import kd.bos.encrypt.util.EncryptProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class EncryptKeyFactory4Center {
	private static final String DEFAULT_KEY_MANAGER = "kd.bos.mservice.center.common.decode.MCEncryptKeyManager4CenterImpl";
	private static final Logger log = LoggerFactory.getLogger(EncryptKeyFactory4Center.class);
	private static final String ENCRYPT_IV_MODE_RANDOM = "random";
	private static boolean IV_MODE_RANDOM_FLAG = ENCRYPT_IV_MODE_RANDOM
			.equals(EncryptProperties.getWithEnv(KeyConstants.ENCRYPT_IV_MODE));
	private static int ivLength = EncryptProperties.getInteger(KeyConstants.ENCRYPT_IV_LENGTH, 16);
	private static EncryptKeyManager4Center instance = null;

	static {
		String className = EncryptProperties.getWithEnv(KeyConstants.KEY_MANAGER_CLASSNAME, DEFAULT_KEY_MANAGER);
		try {
			Class<?> cls = Class.forName(className);
			instance = (EncryptKeyManager4Center) cls.newInstance();
		} catch (Exception e) {
			String msg = "can't find implement class for interface kd.bos.encrypt.keyManager ";
			log.error(msg, e);
			throw new EncryptException(msg, e);
		}
	}

	public static EncryptKeyManager4Center getEncrypterKeyManager() {
		return instance;
	}

	static boolean isRandomIV() {
		return IV_MODE_RANDOM_FLAG;
	}

	static int getIvLength() {
		return ivLength;
	}

}
