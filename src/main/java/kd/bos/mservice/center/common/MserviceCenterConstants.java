/*
 * Holds the registry, configuration and database settings used by the microservice center as
 * static constants. Most numeric values are read once, when the class loads, from JVM system
 * properties through Long.getLong or Integer.getInteger, which fall back to the given default when
 * the property is missing or not a valid number. Changing such a property after class load has no
 * effect on these fields.
 */
package kd.bos.mservice.center.common;

public class MserviceCenterConstants {

    //实例状态 节点检测期(s)
    public static final Long INSTANCE_STATUS_PERIOD=Long.getLong("mservice.center.registry.instancestatus.period",5L);

    //实例存活周期个数
    public static final Long LIVING_PERIODS=Long.getLong("mservice.center.registry.instanceliving.periods",6L);

    /**
     * Derived from the two values above, so with the defaults it is 5 * 6 = 30; it follows any
     * override of either property made before class load.
     */
    public static final Long SERVICE_KEY_TIME_OUT=INSTANCE_STATUS_PERIOD*LIVING_PERIODS;

    //清空服务提供者周期
    public static final Long PROVIDER_LIST_PERIOD=Long.getLong("mservice.center.registry.providerlist.period",7L);

    //实例未存活最大时间，超过表示下线
    public static final Integer DEAD_TIME=Integer.getInteger("mservice.center.registry.instance.deadtime",60*60);

    //配置更新周期
    public static final Long UPDATE_CONFIG_PERIOD=Long.getLong("mservice.center.config.updateconfig.period",3L);

    //配置变更延时更新延时
    public static final Long UPDATE_CONFIG_DELAY = Long.getLong("mservice.center.config.updateconfig.delay",109L);

    //配置缓存过期时长
    public static final Long CONFIG_TIME_OUT = Long.getLong("mservice.center.config.cache.timout",60L);

    //配置删除时长
    public static final Integer CONFIG_DELETE_TIME = Integer.getInteger("mservice.center.config.deletetime",60*3);

    /**
     * Holds the name of a property rather than a value, unlike the period and timeout constants
     * above it.
     */
    public static final String LOGENABLE_KEY = "mservice.center.log.enable";

    public static final String SPLIT_CHAR = "&###&";

    public static final String VERSION = "version";


    public static final String NACOS_VALUE_EMPTY = "{nil}";

    public static final String PROP_SUFFIX = ".properties";


    public static final String PROP_NAME = "prop";
    public static final String VAR_NAME = "var";
    public static final String SERVICE_NAME = "service";

    /**
     * The groups are listed in the order prop, var, service. The array is built from the three
     * name constants, so it stays in step when one of them changes.
     */
    public static final String[] ISOLATED_GROUPS={
            PROP_NAME,VAR_NAME,SERVICE_NAME
    };

    //默认的超时时间
    public static final long TIMEOUT_DEFAULT = 1000L;

    //是否将命名空间作为第一级
    public static final boolean NAMESPACE_IN_ONE = Boolean.getBoolean("nacos.namespace.inone");

    /*
     * 连接超时时间(健康探测),单位ms
     */
    public static final int CONNECT_TIMEOUT_DEFAULT = 10000;

    /*
     * 连接尝试次数
     */
    public static final int RETRY_TIME_DEFAULT = 0;

    //被注释的配置值前缀
    public static final String VALUE_COMMENTED = "#";

    //多值dataid配置项
    public static final String COMPLEX_DATAIDS = "complex.dataids";

    public static final String PARSE_PROPERTIES="mservice.center.parseproperties";

    //平台配置默认加密器配置项
    public static final String ENCRYPTER = "kd.bos.encrypt.default";
    //自定义默认加密器的键
    public static final String CUSTOMDEFAULT_KEY="customdefault";
    //默认加密器的默认类名
    public static final String DEFAULT_ENCRYPTER="kd.bos.encrypt.impl.DAbcEncrypter";
    //表示全加密，即加密环境所有配置的加密信息
    public static final String ALL_ENCRYPTER = "kd.bos.encrypt.all";
}
