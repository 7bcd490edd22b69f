/*
 * Writes, deletes and reads configuration values in ZooKeeper for one cluster, one node per key at
 * configPath + app + "/" + type + "/" + key. init must run first: it parses the url to get the
 * ZooKeeper address, the credentials and the root path, builds configPath as root + cluster +
 * "/config/", and obtains the client. save and delete work key by key and stop at the first
 * failing key, so keys handled earlier stay changed. getData lists the keys of one app and type,
 * and getAllData walks every app and type under configPath by reusing getData.
 * getSupportedTypesMetaData describes the url fields for this source.
 */
package kd.bos.mservice.center.config.zookeeper;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import kd.bos.bundle.BosRes;
import kd.bos.config.client.ConfigUrlType;
import kd.bos.config.client.configcenter.ConfigDTO;
import kd.bos.config.client.configcenter.KConfigCenterSourceSave;
import kd.bos.config.client.util.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 保存配置中心信息实现类
 * zookeeper实现
 * 集群配置根路径：/数字苍穹/config/服务名/环境类型	
 */
public class ZKConfigCenterSourceSaveImpl implements KConfigCenterSourceSave {
    
	/**
	 * zookeeper实现类
	 */
	private CuratorFramework zkClient;
	
	/**
	 * zk的根目录
	 */
	private String rootPath = "/";
	
	/**
	 * 包含根目录的集群配置的根路径
	 */
	private String configPath;
	
	/**
	 * 集群名称
	 */
	private String clusterName;
	
	private static final Logger logger = LoggerFactory.getLogger(ZKConfigCenterSourceSaveImpl.class);

	@Override
	public void init(String url,String clusterName) {
		// Set before the url is parsed, because resetUrlAndOParseRootPath builds configPath from
		// clusterName.
		this.clusterName = clusterName;
		//解析zookeeper、集群名称、根目录等
		url = resetUrlAndOParseRootPath(url);
		// The client gets the address with only user and password appended; rootPath is not part
		// of it.
		zkClient = ZKFactory.getZKClient(url);
	}

	@Override
	public void save(String configAppName, String configType, Map<String, Object> properties) {
		logger.info("ZKConfigCenterSourceSaveImpl.save,configAppName:{},configType{},properties.size:{}", configAppName,configType,properties == null ? 0:properties.size());
		/* 非空判断 */
		if(properties == null || properties.isEmpty()) {
			throw new KDException(BosErrorCode.bOS, new Object[] { "Save properties is null!" });
		}
		/* 循环所有配置项，设置/更新值到zookeeper中 */
		Iterator<Map.Entry<String, Object>> iterator = properties.entrySet().iterator();
		while(iterator.hasNext()) {
			Map.Entry<String, Object> keyValues = iterator.next();
			String key = keyValues.getKey();
			// An empty key would leave the path ending in "/". It throws, and entries not yet
			// handled are not written.
			if(StringUtils.isEmpty(key)) {
				throw new KDException(BosErrorCode.bOS, new Object[] { "Some property's key is null!" });
			}
			String value = String.valueOf(keyValues.getValue());
			// A null value is stored as the empty string instead of the text "null" that
			// String.valueOf gives; any other value is stored through its toString.
			if(Objects.isNull(keyValues.getValue())) {
				value = StringUtils.getEmpty();
			}
			//根目录 +  集群名称    +  /数字苍穹/config/服务名/环境类型/
			String path = configPath + configAppName + "/" + configType + "/" + key;
			// Example: app svc, type dev and key k under configPath /kd/c1/config/ give the node
			// /kd/c1/config/svc/dev/k.
			byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
			try {
				// The existence check and the write are two separate calls. A new key creates any
				// missing app and type nodes as container nodes and the key node as persistent; an
				// existing key is overwritten by setData.
				if(zkClient.checkExists().forPath(path) == null) {
					/* zk中config目录创建为持久节点。创建节点，并设置目录内容 */
					zkClient.create()
		            .creatingParentContainersIfNeeded()
		            .withMode(CreateMode.PERSISTENT).forPath(path,bytes);
				}else {
					/* 设置节点值  */
					zkClient.setData()
		            .forPath(path,bytes);
				}
			} catch (Exception e) {
				// Any ZooKeeper error ends the loop here, and keys written earlier keep their new
				// values.
				throw new KDException(e, BosErrorCode.bOS, new Object[] { "Save properties error" });
			}
			logger.info("ZKConfigCenterSourceSaveImpl.save success");
		}
	}

	@Override
	public void delete(String configAppName, String configType, Set<String> keys) {
		logger.info("ZKConfigCenterSourceSaveImpl.delete,configAppName:{},configType{},keys:{}", configAppName,configType,keys);
		/* 非空判断 */
		if(keys == null || keys.isEmpty()) {
			throw new KDException(BosErrorCode.bOS, new Object[] { "Save properties is null!" });
		}
		/* 循环所有配置项，从zookeeper中删除 */
		for(String key : keys) {
			if(StringUtils.isEmpty(key)) {
				throw new KDException(BosErrorCode.bOS, new Object[] { "Some property's key is null!" });
			}
			String path = configPath + configAppName + "/" + configType + "/" + key;
			try {
				// Keys that do not exist are skipped without error; deletingChildrenIfNeeded also
				// removes any nodes below the key.
				if(zkClient.checkExists().forPath(path) != null) {
					/* 存在就删除 */
					zkClient.delete().deletingChildrenIfNeeded().forPath(path);
				}
			} catch (Exception e) {
				throw new KDException(e, BosErrorCode.bOS, new Object[] { "delete properties error" });
			}
			logger.info("ZKConfigCenterSourceSaveImpl.delete success!");
		}
	}

	@Override
	public List<ConfigDTO> getData(String configAppName, String configType) {
		logger.info("ZKConfigCenterSourceSaveImpl.getData,configAppName:{},configType{}", configAppName,configType);
		//查询改微服务下所有配置信息---拼接路径
		String path = configPath + configAppName + "/" + configType;
		try {
			// If the app or type node is missing, getChildren throws, and the caller gets a
			// KDException rather than an empty list.
			@SuppressWarnings("unchecked")
			List<String> keys = zkClient.getChildren().forPath(path);
			if(keys == null || keys.size() == 0) {
				// Collections.EMPTY_LIST is immutable, so callers cannot add to it.
				return Collections.EMPTY_LIST;
			}
			List<ConfigDTO> values = new ArrayList<ConfigDTO>(8);
			for(String key : keys) {
				byte[] bytes = zkClient.getData().forPath(path + "/" +key);
				String value;
				// A node with null or zero-length data gives an empty-string value.
				if(bytes != null && bytes.length > 0) {
					value = new String(bytes, StandardCharsets.UTF_8);
				}else {
					value = StringUtils.getEmpty();
				}
				//构建ConfigDTO
				ConfigDTO dto = new ConfigDTO(clusterName, configAppName, configType, key, value);
				values.add(dto);
			}
			logger.info("ZKConfigCenterSourceSaveImpl.getData success!");
			return values;
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.bOS, new Object[] { "getData error" });
		}
	}

	@Override
	public List<ConfigDTO> getAllData() {
		logger.info("ZKConfigCenterSourceSaveImpl.getAllData");
		try {
			//查询所有配置信息---先查询所有的服务名
			List<ConfigDTO> dtos = new ArrayList<>(5000);
			@SuppressWarnings("unchecked")
			List<String> configAppNames = zkClient.getChildren().forPath(configPath.substring(0, configPath.length() - 1));
			for(String configAppName : configAppNames) {
				//查询环境类型
				@SuppressWarnings("unchecked")
				List<String> confiTypes = zkClient.getChildren().forPath(configPath + configAppName);
				for(String configType : confiTypes) {
					// getData wraps its own failures in a KDException, so a failure here is
					// wrapped again by the outer catch.
					List<ConfigDTO> data = getData(configAppName, configType);
					if(data != null && data.size() > 0) {
						dtos.addAll(data);
					}
				}
			}
			logger.info("ZKConfigCenterSourceSaveImpl.getAllData success!");
			return dtos;
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.bOS, new Object[] { "getData error" });
		}
	}

	@Override
	public List<String> getConfigNames() {
		try {
			// Reads the same node as getAllData but returns only the app names under it.
			@SuppressWarnings("unchecked")
			List<String> configAppNames = zkClient.getChildren().forPath(configPath.substring(0, configPath.length() - 1));
			return configAppNames;
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.bOS, new Object[] { "getConfigNames error" });
		}
	}

	@Override
	public List<ConfigMetaItem> getSupportedTypesMetaData() {
        // Builds five entries, one per url field: address, root path, user, password and other
        // parameters. BosRes supplies each text by key, with the given Chinese text as the
        // default.
        List<ConfigMetaItem> items = new ArrayList<>(8);

        String zkAddressDescription = BosRes.get("bos-mservice-center", "ZKConfigCenterSourceSave_0", "zk访问地址，格式为：127.0.0.1:2181，或是微服务地址：zkhost.example:2181。");
		String zkAddressDisplayName = BosRes.get("bos-mservice-center", "ZKConfigCenterSourceSave_01", "zk地址");

		items.add(buildConfigMetaItem(ConfigUrlType.zookeeper, "zkAddress",  zkAddressDisplayName, zkAddressDescription, true, false));

		String rootPathDescription = BosRes.get("bos-mservice-center", "ZKConfigCenterSourceSave_1", "放置集群配置的根目录。");
		String rootPathDisplayName = BosRes.get("bos-mservice-center", "ZKConfigCenterSourceSave_11", "zk根目录");

		items.add(buildConfigMetaItem(ConfigUrlType.zookeeper, "rootPath", rootPathDisplayName, rootPathDescription, true, false));

		String userDescription = BosRes.get("bos-mservice-center", "ZKConfigCenterSourceSave_2","请填写zk用户名。");
		String userDisplayName = BosRes.get("bos-mservice-center", "ZKConfigCenterSourceSave_21", "zk用户名");

		items.add(buildConfigMetaItem(ConfigUrlType.zookeeper, "zkUser", userDisplayName, userDescription, true, false));

		String passwordDescription = BosRes.get("bos-mservice-center", "ZKConfigCenterSourceSave_3","请填写zk密码。");
		String passwordDisplayName = BosRes.get("bos-mservice-center", "ZKConfigCenterSourceSave_31", "zk密码");

		// Only the password entry passes true as the last argument.
		items.add(buildConfigMetaItem(ConfigUrlType.zookeeper, "zkPassword", passwordDisplayName, passwordDescription, true, true));


		String otherDescription = BosRes.get("bos-mservice-center", "ZKConfigCenterSourceSave_4",
				"如有其他可选参数请填写，格式为：参数名1=参数值1&参数名2=参数值2。");

		String otherDisplayName = BosRes.get("bos-mservice-center", "ZKConfigCenterSourceSave_41", "其他可选参数");

		items.add(buildConfigMetaItem(ConfigUrlType.zookeeper, "zkOtherinfo", otherDisplayName, otherDescription, true, false));

		return items;
	}

	/**
	 * 重置url信息，并解析出zk根目录等信息
	 */
	private String resetUrlAndOParseRootPath(String url) {
		// A null or blank url is rejected before any parsing.
		if (url == null || url.trim().length() == 0) {
			throw new KDException(BosErrorCode.bOS, new Object[] { "The url is null or empty!" });
		}
		// Only the part after the last "@" is used; for example,
		// "x@host:2181?rootPath=/kd&user=u&password=p" keeps
		// "host:2181?rootPath=/kd&user=u&password=p".
		String[] urls = url.split("@");
		//最后一个为zk地址
		String[] addressAndOthers = urls[urls.length - 1].split("\\?");
		// With no "?" the address is returned as is, no parameters are parsed, and the root is "/".
		if (addressAndOthers.length == 1) {
			this.configPath = this.rootPath + this.clusterName + "/config/";
			return addressAndOthers[0];
		}
		// Each name=value pair becomes its own line so that Properties.load can parse it; the
		// example above returns host:2181?user=u&password=p.
		String[] params = addressAndOthers[1].split("&");
		StringBuilder builder = new StringBuilder();
		for (String info : params) {
			builder.append(info).append("\n");
		}
		Properties prop = new Properties();
		try (StringReader reader = new StringReader(builder.toString())) {
			prop.load(reader);
		} catch (IOException e) {
			throw new KDException(BosErrorCode.bOS, new Object[] { e });
		}
		String rootPath = prop.getProperty("rootPath", this.rootPath);
		// rootPath, "/" when absent, is normalized to end with "/". Example: "/kd" and cluster "c1"
		// give the configPath "/kd/c1/config/".
		this.rootPath = rootPath.endsWith("/") ? rootPath : (rootPath + "/");
		this.configPath = this.rootPath + this.clusterName + "/config/";
		// Parameters other than rootPath, user and password are not passed on to the client url.
		return  addressAndOthers[0] + "?user=" + prop.getProperty("user")  + "&password=" + prop.getProperty("password");
	}

}
