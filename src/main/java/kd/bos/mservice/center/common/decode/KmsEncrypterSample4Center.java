/*
 * Decrypts values that carry its prefix through a KmsSdkClient4Center. That client is created on
 * first use and shared by all instances through a static field. It is configured from the system
 * property named by CUST_ENCRYPT_CONFIG, and until that succeeds every decode throws
 * EncryptException.
 */
package kd.bos.mservice.center.common.decode;

import kd.bos.encrypt.EncryptException;
import kd.bos.util.StringUtils;

class KmsEncrypterSample4Center extends PrefixMatchableEncrypter4Center {

    private static final String IS_ENABLE_CUST_ENCRYPT = "kd.bos.encrypt.IsEnableCustEncrypt";
    private static final String CUST_ENCRYPT_CONFIG = "kd.bos.encrypt.CustEncryptConfig";
    private static boolean isEnableCustEncrypt = false;
    private static final Object LOCKER = new Object();
    private static volatile KmsSdkClient4Center kmsSdkClient;

    public KmsEncrypterSample4Center() {
        super("custEn:");
    }

    @Override
    protected String decode0(String str) {
        return getInstance().dataDecrypt(str);
    }

    @Override
    protected boolean checkEncrypt(String str) {
        return true;
    }

    /**
     * Double-checked locking: the lock lets only one thread run initKmsSdkClient at a time, and
     * the volatile field makes the assigned client visible to other threads without taking the
     * lock.
     */
    private KmsSdkClient4Center getInstance() {
        if (kmsSdkClient == null) {
            synchronized (LOCKER) {
                if (kmsSdkClient == null) {
                    initKmsSdkClient();
                }
            }
        }
        return kmsSdkClient;
    }

    private boolean getCustEncryptEnable() {
        if (isEnableCustEncrypt) {
            return true;
        }
        isEnableCustEncrypt = Boolean.getBoolean(IS_ENABLE_CUST_ENCRYPT);
        return isEnableCustEncrypt;
    }

    /**
     * The client is stored only after init returns, so a failed init leaves the field null and the
     * next decode tries again. A missing or empty config throws without creating a client.
     */
    private void initKmsSdkClient() {
        String custEncryptConfig = System.getProperty(CUST_ENCRYPT_CONFIG);
        if (StringUtils.isNotEmpty(custEncryptConfig)) {
            try {
                KmsSdkClient4Center client = new KmsSdkClient4Center();
                client.init(custEncryptConfig);
                kmsSdkClient = client;
            } catch (Exception ex) {
                kmsSdkClient = null;
                throw new EncryptException("init KmsSdkClient encrypt Error:" + ex.getMessage(), ex);
            }
        } else {
            throw new EncryptException("cannot init KMS encrypter, because the CUST_ENCRYPT_CONFIG is still null.");
        }
    }

    static class KmsSdkClient4Center {

        public void init(String configKey) {

        }

        public String dataEncrypt(String str) {
            return str;
        }

        public String dataDecrypt(String str) {
            return str;
        }
    }
}
