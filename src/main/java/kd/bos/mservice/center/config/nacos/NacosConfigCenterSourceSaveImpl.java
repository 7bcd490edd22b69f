/*
 * Writes, deletes and lists configuration held in a Nacos server. Each app group and configuration
 * type map to one main properties data id. An entry whose key ends in the properties suffix, whose
 * value spans lines or that is already named in the main file's complex-id marker is kept as its
 * own data id and listed in that marker. save and delete both run operate, which reads the main
 * file, routes each entry through a Function callback, updates the marker, serialises the main map
 * and passes it to operateAll. getData reads one app and type back, while getAllData and
 * getConfigNames work from NacosHelper's cluster-wide listing. init must run first.
 */
package kd.bos.mservice.center.config.nacos;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.nacos.api.config.ConfigType;
import com.alibaba.nacos.api.exception.NacosException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bundle.BosRes;
import kd.bos.config.client.ConfigUrlType;
import kd.bos.config.client.configcenter.ConfigDTO;
import kd.bos.config.client.configcenter.KConfigCenterSourceSave;
import kd.bos.config.client.util.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mservice.center.common.MserviceCenterConstants;
import kd.bos.mservice.center.common.MserviceCenterUtil;
import kd.bos.nacos.NacosConfigService;
import kd.bos.nacos.NacosFactory;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NacosConfigCenterSourceSaveImpl implements KConfigCenterSourceSave {
    private NacosConfigService configService;
    private String clusterName;
    private String url;

    /** 执行列举查询使用 */
    private NacosHelper helper;

    private static final Logger logger = LoggerFactory.getLogger(NacosConfigCenterSourceSaveImpl.class);

    @Override
    public void init(String url, String clusterName) {
        this.url = url;
        configService = NacosFactory.getNacosConfigClient(url);
        this.clusterName = clusterName;
        try {
            // Any failure while building the helper makes init throw a system error rather than
            // leave helper null.
            this.helper = new NacosHelper(url);
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.systemError, "init NacosHelper error");
        }
    }

    @Override
    public void save(String configAppName, String configType, Map<String, Object> properties) {
        logger.info("NacosConfigCenterSourceSaveImpl.save," + "configAppName:{},configType{},properties.size:{}", configAppName, configType,
            (properties == null ? 0 : properties.size()));
        // Alone entries are published at once as their own data ids, other entries are merged into
        // the main map, and operateAll publishes the rebuilt main file last, after the marker has
        // been updated.
        operate(configAppName, configType, properties, new Function() {
            @Override
            public void operateAlone(String key, String value, List<String> dataIdList) {
                // 作为单独的配置项处理
                try {
                    // Keys ending in PROP_SUFFIX are published with the properties type and any
                    // other key with the client's default type.
                    configService.publishConfig(key, getGroup(configAppName), value,
                        key.endsWith(MserviceCenterConstants.PROP_SUFFIX) ? ConfigType.PROPERTIES : ConfigType.getDefaultType());
                    // The contains check keeps the id list free of duplicates when an already
                    // listed id is saved again.
                    if (!dataIdList.contains(key)) {
                        dataIdList.add(key);
                    }
                } catch (NacosException e) {
                    throw new KDException(e, BosErrorCode.bOS, String.format("Save property error,key:%s,value:%s", key, value));
                }
            }

            @Override
            public void operateNotAlone(String origionKey, String origionValue, Map<String, Object> valueInNacos) {
                // 作为 properties 某个配置项进行保存到属性文件，此方法可能调用多次
                if (origionValue.trim().startsWith(MserviceCenterConstants.VALUE_COMMENTED)) {
                    // A value that starts with VALUE_COMMENTED after trimming is not written, so
                    // any entry already under that key in the main file keeps its old value.
                    return;
                }
                if (StringUtils.isEmpty(origionValue)) {
                    origionValue = MserviceCenterConstants.NACOS_VALUE_EMPTY;
                }
                valueInNacos.put(origionKey, origionValue);
            }

            @Override
            public void operateAll(String newKey, String newValue) {
                try {
                    configService.publishConfig(newKey, getGroup(configAppName), newValue,
                        newKey.endsWith(MserviceCenterConstants.PROP_SUFFIX) ? ConfigType.PROPERTIES : ConfigType.getDefaultType());
                } catch (NacosException e) {
                    throw new KDException(e, BosErrorCode.bOS, String.format("Save property error,key:%s,value:%s", newKey, newValue));
                }
            }
        });
        logger.info("NacosConfigCenterSourceSaveImpl.save success");
    }

    @Override
    public void delete(String configAppName, String configType, Set<String> keys) {
        logger.info("NacosConfigCenterSourceSaveImpl.delete," + "configAppName:{},configType{},keys:{}", configAppName, configType, keys);
        // delete reuses operate with a placeholder value. "deleteXXX" has no newline, so keys
        // ending in ".properties" or listed in complex.dataids go to operateAlone and lose their
        // own data id. Every other key is dropped from the main file.
        Map<String, Object> properties = new HashMap<>(8);
        for (String key : keys) {
            properties.put(key, "deleteXXX");
        }
        operate(configAppName, configType, properties, new Function() {
            @Override
            public void operateAlone(String key, String value, List<String> dataIdList) {
                try {
                    // Removing an id also drops it from dataIdList, so once no id is left, operate
                    // removes the marker from the main file.
                    configService.removeConfig(key, getGroup(configAppName));
                    if (dataIdList != null) {
                        dataIdList.remove(key);
                    }
                } catch (NacosException e) {
                    throw new KDException(e, BosErrorCode.bOS, String.format("Delete property error,key:%s", key));
                }
            }

            @Override
            public void operateNotAlone(String origionKey, String origionValue, Map<String, Object> valueInNacos) {
                if (valueInNacos != null) {
                    valueInNacos.remove(origionKey);
                }
            }

            @Override
            public void operateAll(String newKey, String newValue) {
                try {
                    // When the deletions leave the main map empty, the built text is empty, and
                    // the whole main data id is removed instead of being published blank.
                    if (newValue == null || newValue.trim().length() == 0) {
                        configService.removeConfig(newKey, getGroup(configAppName));
                    } else {
                        configService.publishConfig(newKey, getGroup(configAppName), newValue);
                    }
                } catch (NacosException e) {
                    throw new KDException(e, BosErrorCode.bOS, String.format("Delete property error,key:%s", newKey));
                }
            }
        });
        logger.info("NacosConfigCenterSourceSaveImpl.delete success!");
    }

    /**
     * 读取指定应用和配置类型下的配置项
     *
     * @param configAppName
     * @param configType
     * @return
     */
    @Override
    public List<ConfigDTO> getData(String configAppName, String configType) {
        logger.info("NacosConfigCenterSourceSaveImpl.getData," + "configAppName:{},configType{}", configAppName, configType);
        // An empty or missing marker gives no ids; otherwise each comma-separated piece is fetched
        // exactly as written.
        String configOrProp = getNewKey(configType);
        Map<String, Object> valueInNacos = getValueInNacos(configOrProp, configAppName);
        String complexDataIds = (String) valueInNacos.remove(MserviceCenterConstants.COMPLEX_DATAIDS);
        String[] idArr = complexDataIds == null || complexDataIds.trim().length() == 0 ? new String[0] : complexDataIds.split(",");
        List<ConfigDTO> dtos = new ArrayList<>(8);
        for (String id : idArr) {
            try {
                // A missing config gives a null value, which buildDTO keeps as null, because only
                // the empty marker is turned into "".
                String value = configService.getConfig(id, getGroup(configAppName), MserviceCenterConstants.TIMEOUT_DEFAULT);
                // 优先处理多行值的
                this.buildDTO(id, value, configAppName, configType, dtos);
            } catch (NacosException e) {
                throw new KDException(e, BosErrorCode.bOS, String.format("getConfig error,key:%s", id));
            }

        }
        // Main-file entries follow the complex ids in file order, because getValueInNacos returns
        // a LinkedHashMap.
        Iterator<Map.Entry<String, Object>> iterator = valueInNacos.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> next = iterator.next();
            this.buildDTO(next.getKey(), (String) next.getValue(), configAppName, configType, dtos);
        }
        logger.info("NacosConfigCenterSourceSaveImpl.getData success!");
        return dtos;
    }

    @Override
    public List<ConfigDTO> getAllData() {
        logger.info("NacosConfigCenterSourceSaveImpl.getAllData");
        String resp = null;
        List<ConfigDTO> configs = new ArrayList<>(5000);
        try {
            // 执行查询并解析
            resp = helper.getConfigs(clusterName);
            // An empty response means nothing is listed, and an empty list is returned without
            // parsing.
            if (StringUtils.isEmpty(resp)) {
                return Collections.emptyList();
            }
            JSONObject respJson = JSONObject.parseObject(resp);
            // A response without data carries its message in error; this exception is caught below
            // and rethrown wrapped together with the raw response.
            if (Objects.isNull(respJson.get("data"))) {
                throw new KDException(BosErrorCode.systemError, respJson.getString("error"));
            }
            JSONArray list = respJson.getJSONArray("data");
            // The first pass fills both maps, keyed by complex id, and the second pass reads them.
            Map<String, String> complexIdToConfigType = new HashMap<>();
            Map<String, String> complexIdToGroup = new HashMap<>(8);
            // Every config is parsed before any type is given, so that the complex ids of every main
            // file are known whatever the order of the list. Empty content gives an empty map, so
            // that config adds no entries.
            List<Map<String, Object>> parsed = new ArrayList<>(list.size());
            for (Object o : list) {
                JSONObject config = (JSONObject) o;
                parsed.add(getValueInNacos(config.getString("dataId"), config.getString("content"), complexIdToConfigType,
                    config.getString("group"), complexIdToGroup));
            }
            // 无序的，不分类型逐个解析
            for (int i = 0; i < list.size(); i++) {
                JSONObject config = list.getJSONObject(i);
                // The listing's group is used as the app name of every DTO built from this config.
                String configAppName = config.getString("group");
                String key = config.getString("dataId");
                Map<String, Object> valueInNacos = parsed.get(i);
                // Configs with empty content, and main files that hold only the marker, produce no
                // entries.
                if (valueInNacos.isEmpty()) {
                    continue;
                }
                // The complex-id mapping applies only when the group matches, so an id of the same
                // name in another group is typed from its own data id.
                Iterator<Map.Entry<String, Object>> iterator = valueInNacos.entrySet().iterator();
                // A complex id has its main file's type; any other type is the data id without its
                // last extension, e.g. "prop.properties" gives "prop". Another id with no dot makes
                // substring throw, and the catch turns that into a failure of the whole listing.
                String configType = configAppName.equals(complexIdToGroup.get(key)) ? complexIdToConfigType.get(key)
                    : key.substring(0, key.lastIndexOf("."));
                while (iterator.hasNext()) {
                    Map.Entry<String, Object> next = iterator.next();
                    // The empty marker becomes "" here, the same as in buildDTO.
                    ConfigDTO dto = new ConfigDTO(clusterName, configAppName, configType, next.getKey(),
                        MserviceCenterConstants.NACOS_VALUE_EMPTY.equals(next.getValue()) ? "" : next.getValue());
                    configs.add(dto);
                }
            }
        } catch (Exception e) {
            // Every failure in this block, the missing-data case included, is logged and rethrown
            // with the raw response attached.
            logger.error("Get data from remote, response:" + resp, e);
            throw new KDException(e, BosErrorCode.systemError, "Get data from remote, response:" + resp);
        }

        logger.info("NacosConfigCenterSourceSaveImpl.getAllData success!");
        return configs;
    }

    @Override
    public List<String> getConfigNames() {
        // 执行查询并解析
        String resp = "";
        try {
            // Uses the same cluster-wide listing as getAllData but reads only each config's group.
            resp = helper.getConfigs(clusterName);
            if (StringUtils.isEmpty(resp)) {
                return Collections.emptyList();
            }
            JSONObject respJson = JSONObject.parseObject(resp);
            if (Objects.isNull(respJson.get("data"))) {
                throw new KDException(BosErrorCode.systemError, respJson.getString("error"));
            }
            // Groups are collected in first-seen order without duplicates, and configs with an
            // empty group are skipped.
            List<String> configNames = new ArrayList<>(8);
            JSONArray list = respJson.getJSONArray("data");
            for (Object o : list) {
                JSONObject config = (JSONObject) o;
                String group = config.getString("group");
                if (StringUtils.isNotEmpty(group) && !configNames.contains(group)) {
                    configNames.add(group);
                }
            }
            return configNames;
        } catch (Exception e) {
            logger.error("Get data from remote, response:" + resp, e);
            throw new KDException(e, BosErrorCode.systemError, "Get data from remote, response:" + resp);
        }
    }

    @Override
    public List<ConfigMetaItem> getSupportedTypesMetaData() {
        // Describes four connection fields for a Nacos source (address, user, password and extra
        // parameters), each with a display name and tip fetched through BosRes under its own key.
        List<ConfigMetaItem> items = new ArrayList<>(8);
        // 地址
        String addressTips =
            BosRes.get("bos-mservice-center", "NacosConfigCenterSourceSave_0", "请配置Nacos地址，格式为：127.0.0.1:8848。", new Object[0]);
        String addressDisplayName =
            BosRes.get("bos-mservice-center", "NacosConfigCenterSourceSave_01", "Nacos地址", new Object[0]);
        items.add(buildConfigMetaItem(ConfigUrlType.nacos, "nacosAddress", addressDisplayName, addressTips, true, false));
        // 用户名
        String userTips = BosRes.get("bos-mservice-center", "NacosConfigCenterSourceSave_1", "请配置Nacos用户名。", new Object[0]);
        String userDisplayName =
            BosRes.get("bos-mservice-center", "NacosConfigCenterSourceSave_11", "Nacos用户名", new Object[0]);
        items.add(
            buildConfigMetaItem(ConfigUrlType.nacos, "nacosUser", userDisplayName, userTips, true, false));
        // 密码
        String passwordTips = BosRes.get("bos-mservice-center", "NacosConfigCenterSourceSave_2", "请配置Nacos密码。", new Object[0]);
        String passwordDisplayName =
            BosRes.get("bos-mservice-center", "NacosConfigCenterSourceSave_21", "Nacos密码", new Object[0]);
        items.add(buildConfigMetaItem(ConfigUrlType.nacos, "nacosPassword", passwordDisplayName, passwordTips, true,
            false));
        // 其他可选参数
        String otherTips = BosRes.get("bos-mservice-center", "NacosConfigCenterSourceSave_3",
            "如有其他可选参数请填写，格式为：参数名1=参数值1&参数名2=参数值2。", new Object[0]);
        String otherDisplayName =
            BosRes.get("bos-mservice-center", "NacosConfigCenterSourceSave_31", "其他可选参数", new Object[0]);
        items.add(buildConfigMetaItem(ConfigUrlType.nacos, "nacosOtherinfo", otherDisplayName, otherTips, true,
            false));
        return items;
    }

    /**
     * Callbacks that let save and delete share operate; operate calls exactly one of the first two
     * methods per valid entry, then operateAll once with the main data id and its rebuilt text.
     */
    interface Function {
        /**
         * 单独保存为一个配置项，用于以 .properties 结尾的 key 或含有换行字符的值
         *
         * @param key the property key
         * @param value the property value
         * @param dataIdList 单独保存的配置项 id 列表
         */
        void operateAlone(String key, String value, List<String> dataIdList);

        /**
         * 保存到 Properties文件中
         *
         * @param key the property key
         * @param value the property value
         * @param element 存放最终要保存到的 properties 中的键值对，函数处理过程中，删除或者新增或者修改其中内容
         */
        void operateNotAlone(String key, String value, Map<String, Object> element);

        /**
         * 保存的最后操作，一般是完成 properties 文件本身的持久化过程
         *
         * @param key the property key
         * @param value the property value
         */
        void operateAll(String key, String value);
    }

    /**
     * 此方法封装了保存与删除共有的操作流程
     *
     * @param configAppName
     * @param configType
     * @param properties
     * @param function
     */
    private void operate(String configAppName, String configType, Map<String, Object> properties, Function function) {
        // With no properties there is no remote read and no write at all, not even of the main
        // file.
        if (properties == null || properties.size() == 0) {
            return;
        }
        String configOrProp = getNewKey(configType);
        // get values from remote
        Map<String, Object> valueInNacos = getValueInNacos(configOrProp, configAppName);
        // get rather than remove, so the marker stays in the map and is written back as it was
        // unless the code below rewrites or removes it.
        String complexDataIds = (String) valueInNacos.get(MserviceCenterConstants.COMPLEX_DATAIDS);
        List<String> dataIdList;
        if (StringUtils.isNotEmpty(complexDataIds)) {
            String[] dataIdArr = complexDataIds.split(",");
            // The ids are copied into an ArrayList because Arrays.asList is fixed-size and the
            // callbacks add and remove ids.
            dataIdList = new ArrayList<>(Arrays.asList(dataIdArr));
        } else {
            dataIdList = new ArrayList<>(8);
        }
        Iterator<Map.Entry<String, Object>> iterator = properties.entrySet().iterator();
        boolean operateAlone = false;
        while (iterator.hasNext()) {
            Map.Entry<String, Object> keyValue = iterator.next();
            String key = keyValue.getKey();
            if (key == null || key.trim().length() == 0) {
                // Null or blank keys are skipped; other keys are trimmed, so " k " and "k" address
                // the same entry.
                continue;
            }
            key = key.trim();
            // String.valueOf turns a null value into the text "null", which is stored as is; only
            // an empty string becomes NACOS_VALUE_EMPTY.
            String value = String.valueOf(keyValue.getValue());
            value = StringUtils.isEmpty(value) ? MserviceCenterConstants.NACOS_VALUE_EMPTY : value;
            // E.g. key "db.properties", value "a\nb" or a key already listed in complex.dataids is
            // stored alone, while value "x" under key "k" goes into the main file.
            boolean isAlone = key.endsWith(MserviceCenterConstants.PROP_SUFFIX) || value.contains("\n") || dataIdList.contains(key);
            if (isAlone) {
                operateAlone = true;
                function.operateAlone(key, value, dataIdList);
            } else {
                function.operateNotAlone(key, value, valueInNacos);
            }
        }
        // complex.dataids is rewritten only when some entry went alone, and dropped when no id is
        // left. An existing key keeps its position in the LinkedHashMap; a new one is appended.
        if (operateAlone && dataIdList.size() > 0) {
            if (valueInNacos == null) {
                valueInNacos = new LinkedHashMap<>(8);
            }
            valueInNacos.put(MserviceCenterConstants.COMPLEX_DATAIDS, String.join(",", dataIdList));
        } else if (operateAlone) {
            valueInNacos.remove(MserviceCenterConstants.COMPLEX_DATAIDS);
        }
        // Builds key=value lines joined by "\n" with no trailing newline, in map order, appending
        // keys and values as they are; e.g. {a=1, b=2} gives "a=1\nb=2".
        StringBuilder builder = new StringBuilder();
        if (valueInNacos != null && valueInNacos.size() > 0) {
            Iterator<Map.Entry<String, Object>> valueInNacosIterator = valueInNacos.entrySet().iterator();
            int size = valueInNacos.size();
            int count = 0;
            while (valueInNacosIterator.hasNext()) {
                Map.Entry<String, Object> next = valueInNacosIterator.next();
                builder.append(next.getKey()).append("=").append(next.getValue());
                if (count < size - 1) {
                    builder.append("\n");
                }
                count++;
            }
        }
        // Reached on every non-empty call, even when no entry changed the map, so the main data id
        // is always republished, or in delete removed when empty.
        function.operateAll(configOrProp, builder.toString());
        return;
    }

    /**
     * 开启 NAMESPACE_IN_ONE 时，应用组名添加上 {@code clusterName_}前缀
     *
     * @param group
     * @return
     */
    private String getGroup(String group) {
        // With NAMESPACE_IN_ONE on and clusterName "c1", group "app" gives "c1_app", and "c1_app"
        // is returned unchanged so the prefix is never doubled; with the flag off, the group is
        // used as given.
        String prefix = this.clusterName + "_";
        if (!MserviceCenterConstants.NAMESPACE_IN_ONE) {
            return group;
        }
        if (group.startsWith(prefix)) {
            return group;
        }
        return prefix + group;
    }

    private String getNewKey(String configType) {
        String newKey = configType;
        boolean isIsolatedGroup = ArrayUtils.contains(MserviceCenterConstants.ISOLATED_GROUPS, newKey);
        if (!isIsolatedGroup) {
            newKey = MserviceCenterConstants.PROP_NAME;
        }
        return newKey + MserviceCenterConstants.PROP_SUFFIX;
    }

    /**
     * 读取指定 key 的 properties 配置内容并解析为有序的键值对
     *
     * @param configOrProp
     * @param configAppName
     * @return
     */
    private Map<String, Object> getValueInNacos(String configOrProp, String configAppName) {
        try {
            String origionConfig =
                configService.getConfig(configOrProp, getGroup(configAppName), MserviceCenterConstants.TIMEOUT_DEFAULT);
            // LinkedHashMap keeps the file's key order, so operate writes existing keys back in
            // their places and getData lists them in that order.
            Map<String, Object> values = new LinkedHashMap<>(8);
            if (!StringUtils.isEmpty(origionConfig)) {
                try {
                    MserviceCenterUtil.loadProperties(origionConfig, values, true);
                } catch (IOException e) {
                    logger.error("parse properties error,content:" + origionConfig);
                    throw new KDException(e, BosErrorCode.bOS);
                }
            }
            return values;
        } catch (NacosException e) {
            throw new KDException(e, BosErrorCode.bOS, String.format("getConfig error,key:%s", configOrProp));
        }
    }

    /**
     * 构造 {@link ConfigDTO}，值为 {nil} 时设为空字符串
     *
     * @param key
     * @param value
     * @param configAppName
     * @param configType
     * @param configs
     */
    private void buildDTO(String key, String value, String configAppName, String configType, List<ConfigDTO> configs) {
        ConfigDTO dto = new ConfigDTO(this.clusterName, configAppName, configType, key,
            MserviceCenterConstants.NACOS_VALUE_EMPTY.equals(value) ? "" : value);
        configs.add(dto);
    }

    /**
     * Parses content already fetched in the listing. A ".properties" id is split into its keys,
     * and the ids in its complex.dataids are recorded with its type and group; any other id
     * becomes one entry keyed by the id itself. complex.dataids is dropped so the marker is never
     * listed.
     */
    private Map<String, Object> getValueInNacos(String key, String value, Map<String, String> complexIdToConfigType, String group,
        Map<String, String> complexIdToGroup) {
        Map<String, Object> values = new LinkedHashMap<>(8);
        // Empty content yields an empty map and records no complex ids.
        if (!StringUtils.isEmpty(value)) {
            try {
                if (key.endsWith(MserviceCenterConstants.PROP_SUFFIX)) {
                    MserviceCenterUtil.loadProperties(value, values, true);
                    String complexDataIds = (String) values.get(MserviceCenterConstants.COMPLEX_DATAIDS);
                    if (StringUtils.isNotEmpty(complexDataIds)) {
                        for (String complexId : complexDataIds.split(",")) {
                            // E.g. a main file "app.properties" listing "x,y" records x and y with
                            // type "app" and this config's group; a later main file naming the
                            // same id overwrites both entries.
                            complexIdToConfigType.put(complexId, key.substring(0, key.lastIndexOf(".")));
                            complexIdToGroup.put(complexId, group);
                        }
                    }
                } else {
                    // Content of any other id is kept whole, so a multi-line complex value is
                    // listed as one entry.
                    values.put(key, value);
                }
                values.remove(MserviceCenterConstants.COMPLEX_DATAIDS);
            } catch (IOException e) {
                logger.error("parse properties error,content:" + value);
                throw new KDException(e, BosErrorCode.bOS);
            }

        }
        return values;
    }

}
