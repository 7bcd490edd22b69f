/*
 * Static entry point that decodes strings through the factory-supplied encrypter.
 */
package kd.bos.mservice.center.common.decode;

public class EncUtil {

    public static String decode(String encodeStr) {
        return EncrypterFactory4Center.getEncrypter().decode(encodeStr);
    }

}
