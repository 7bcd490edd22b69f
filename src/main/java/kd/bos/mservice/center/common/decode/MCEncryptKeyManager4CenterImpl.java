/*
 * Supplies the encryption key, looks it up once and caches it in ENCRYPT_VALUE. Sources are tried
 * in order: first the encryptKey entry of /app.properties on the classpath, then the ENCRYPT_KEY
 * property decoded with EncUtil.decode, then the first line of the built-in resource.
 */
package kd.bos.mservice.center.common.decode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import kd.bos.encrypt.EncryptException;
import kd.bos.encrypt.util.EncryptProperties;
import kd.bos.util.StringUtils;

/**
 * 默认实现密钥管理类
 */
class MCEncryptKeyManager4CenterImpl implements EncryptKeyManager4Center {
    private static final String BUILTIN_RESOURCE = "/kd/bos/aes/aeskey.txt";

    private String ENCRYPT_VALUE = null;

    @Override
    public String getEncryptKey() {
        // A null or empty cached value makes the whole lookup run again on the next call.
        if (StringUtils.isNotEmpty(ENCRYPT_VALUE)) {
            return ENCRYPT_VALUE;
        }
        // 先从配置文件app.properties中取
        ENCRYPT_VALUE = getEncryptKeyByConfigFile();
        // The app.properties value is returned as written, without the EncUtil.decode step applied
        // to the property value.
        if (StringUtils.isNotEmpty(ENCRYPT_VALUE)) {
            return ENCRYPT_VALUE;
        }
        // 再从zookeeper中取
        String keyFromZK = EncryptProperties.getWithEnv(KeyConstants.ENCRYPT_KEY);
        if (StringUtils.isNotEmpty(keyFromZK)) {
            ENCRYPT_VALUE = EncUtil.decode(keyFromZK);
        } else {
            // 最后从jar包中builtin resource里取
            ENCRYPT_VALUE = getKeyFromBuiltinResource();
        }
        return ENCRYPT_VALUE;
    }

    private String getKeyFromBuiltinResource() {
        try (InputStream in = this.getClass().getResourceAsStream(BUILTIN_RESOURCE)
        ) {

            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            // 只需要读取第一行
            ENCRYPT_VALUE = br.readLine();
            return ENCRYPT_VALUE;
        } catch (IOException e) {
            throw new EncryptException(e);
        }
    }

    private String getEncryptKeyByConfigFile() {
        Properties properties = new Properties();
        try (InputStream inputStream = this.getClass().getResourceAsStream("/app.properties")) {
            if (inputStream != null) {
                properties.load(inputStream);
                String encryptKey = properties.getProperty("encryptKey");
                if (StringUtils.isNotEmpty(encryptKey)) {
                    return encryptKey;
                }
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }
}
