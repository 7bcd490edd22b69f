/*
 * Builds, once when the class is initialized, an ordered array of MatchableEncrypter4Center
 * instances and one shared SmartEncrypter4Center over that array. The static block first picks a
 * default encrypter. It uses the class named by the default-encrypter property, else a
 * "customdefault" extension, else DAbcEncrypter4Center. loadAllEncrypter then puts that default
 * first and adds one instance for each other class name in the configured list. getEncrypter
 * returns either the shared instance or a new wrapper over the same array.
 */
package kd.bos.mservice.center.common.decode;

import java.util.ArrayList;
import java.util.List;

import kd.bos.encrypt.EncryptException;
import kd.bos.encrypt.util.EncryptProperties;
import kd.bos.extension.ExtensionFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class EncrypterFactory4Center {
    private static final Logger log = LoggerFactory.getLogger(EncrypterFactory4Center.class);
    private static final String CUSTOMDEFAULT_KEY = "customdefault";

    //默认执行使用的Encrypter
    private static MatchableEncrypter4Center defaultEncrypterImpl = null;

    //所有Encrypter
    private static MatchableEncrypter4Center[] allEncrypterImpls = null;

    private static String DEFAULT_ENCRYPTER = "kd.bos.mservice.center.common.decode.DAbcEncrypter4Center";
    //本地包含所有加解密器
    private static String HAS_ALL_ENCRYPTER = "kd.bos.mservice.center.common.decode.KSM4Encrypter4Center,kd.bos.mservice.center.common.decode.KAESEncrypter4Center,kd.bos.mservice.center.common.decode.DAbcEncrypter4Center,kd.bos.mservice.center.common.decode.AbcEncrypter4Center,kd.bos.mservice.center.common.decode.NPEncrypter4Center";

    private static Encrypter4Center instance = null;

    static {
        // When this property is set, the extension lookup is skipped and the named class is
        // instantiated by reflection below.
        String encrypter = EncryptProperties.getWithEnv(KeyConstants.ENCRYPTER);
        if (encrypter == null) {
            try {
                ExtensionFactory<MatchableEncrypter4Center> factory = ExtensionFactory.getExtensionFacotry(MatchableEncrypter4Center.class);
                if (factory.existsExtension(CUSTOMDEFAULT_KEY)) {
                    defaultEncrypterImpl = factory.getExtension(CUSTOMDEFAULT_KEY);
                }
                // Because the default is always added first, loadAllEncrypter later skips this
                // prepended name rather than instantiating it twice.
                if (defaultEncrypterImpl != null) {//放在默认加解密器前面
                    HAS_ALL_ENCRYPTER = defaultEncrypterImpl.getClass().getName() + "," + HAS_ALL_ENCRYPTER;
                }
            } catch (Exception e) {
                log.info("have no custom default encrypter", e);
            }
        }
        if (defaultEncrypterImpl == null) {
            try {
                String encrypterImpl = encrypter;
                if (encrypterImpl == null) {
                    encrypterImpl = DEFAULT_ENCRYPTER;
                }
                Class<?> cls = Class.forName(encrypterImpl);
                defaultEncrypterImpl = (MatchableEncrypter4Center) cls.newInstance();
            } catch (Exception e) {
                // An exception thrown here aborts class initialization, so later uses of this
                // class fail as well.
                throw new EncryptException("can't find implement class for interface kd.bos.mservice.center.common.decode.Encrypter4Center", e);
            }
        } else {
            log.info("custom default class from extension is :" + defaultEncrypterImpl.getClass().getName());
        }

        // A configured list replaces the built-in one entirely, so the prepended custom name only
        // counts when this property is unset.
        String all = EncryptProperties.getWithEnv(KeyConstants.ALL_ENCRYPTER, HAS_ALL_ENCRYPTER);
        loadAllEncrypter(all);


        instance = new SmartEncrypter4Center(allEncrypterImpls);
    }

    private EncrypterFactory4Center() {

    }

    public static Encrypter4Center getEncrypter() {
        return getEncrypter(true);
    }

    /**
     * true returns the wrapper made at class load; false builds a new one on each call, each given
     * the same allEncrypterImpls array.
     */
    public static Encrypter4Center getEncrypter(boolean fixed) {
        if (fixed) {
            return instance;
        }
        return new SmartEncrypter4Center(allEncrypterImpls);
    }


    /**
     * Example with no configuration: DAbc becomes the default and is added first, its name is
     * skipped in the loop, and the other four follow in list order, giving five entries if every
     * class loads. Names are not trimmed, so " KAES…" fails Class.forName. Any name that fails to
     * load or instantiate is logged and left out. A repeated non-default name adds a second
     * instance.
     */
    private static void loadAllEncrypter(String all) {
        String allencrytpers[] = all.split(",");
        List<MatchableEncrypter4Center> list = new ArrayList<MatchableEncrypter4Center>();
        list.add(defaultEncrypterImpl);
        String def = defaultEncrypterImpl.getClass().getName();
        for (String en : allencrytpers) {
            try {
                if (!en.equals(def)) {
                    Class<?> cls = Class.forName(en);
                    MatchableEncrypter4Center me = (MatchableEncrypter4Center) cls.newInstance();
                    list.add(me);
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
        allEncrypterImpls = new MatchableEncrypter4Center[list.size()];
        for (int i = 0; i < allEncrypterImpls.length; i++) {
            allEncrypterImpls[i] = list.get(i);
        }
    }
}
