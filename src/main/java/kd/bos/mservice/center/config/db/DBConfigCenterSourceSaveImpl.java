/*
 * Writes, deletes and lists database-stored configuration for the server side, and describes the
 * fields a user fills in to reach that database. init must run first: it stores the URL and
 * cluster, creates the config tables, then builds the server-side ConfigDao that every other
 * method uses. save, delete and getData map the incoming type with getNewConfigType before
 * reaching the DAO. getAllData and getConfigNames work on the whole cluster. Query results are
 * converted from ConfigPO to ConfigDTO lists.
 */
package kd.bos.mservice.center.config.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bundle.BosRes;
import kd.bos.config.client.ConfigUrlType;
import kd.bos.config.client.configcenter.ConfigDTO;
import kd.bos.config.client.configcenter.DBType4Config;
import kd.bos.config.client.configcenter.KConfigCenterSourceSave;
import kd.bos.mservice.center.common.DBCongfigTypeEnum;
import kd.bos.mservice.center.common.MserviceCenterTableInit;
import kd.bos.mservice.center.common.MserviceCenterUtil;
import kd.bos.mservice.center.config.db.common.ConfigPO;
import kd.bos.mservice.center.config.db.util.ConfigDao;
import kd.bos.mservice.center.config.db.util.DBConfigCenterUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBConfigCenterSourceSaveImpl implements KConfigCenterSourceSave {

	private String clusterName;
	private String url;
	private ConfigDao configDao;

	private static final Logger logger = LoggerFactory.getLogger(DBConfigCenterSourceSaveImpl.class);



	@Override
	public void init(String url, String clusterName) {
		this.url=url;
		this.clusterName=clusterName;
		//初始化数据库，建表
		MserviceCenterTableInit.initDBConfigTable(url, DBCongfigTypeEnum.DBCONFIG_SERVER);
		configDao=new ConfigDao(DBCongfigTypeEnum.DBCONFIG_SERVER,url);
	}

	@Override
	public void save(String configAppName, String configType,
			Map<String, Object> properties) {
		// Only the part of the URL before the first '?' is logged, which leaves query parameters
		// out. A null properties map is logged as size 0 and still passed to the DAO as is.
		logger.info("DBConfigCenterSourceSaveImpl.save,url:{},configAppName:{},configType{},properties.size:{}",url.split("\\?")[0],configAppName,configType,properties==null?0:properties.size());
		String newConfigType = MserviceCenterUtil.getNewConfigType(configType);
		configDao.batchSaveOrUpdateConfig(clusterName,configAppName,properties,newConfigType);
		logger.info("DBConfigCenterSourceSaveImpl.save success!");
	}

	@Override
	public void delete(String configAppName, String configType, Set<String> keys) {
		logger.info("DBConfigCenterSourceSaveImpl.delete,url:{},configAppName:{},configType{},keys:{}",url.split("\\?")[0],configAppName,configType,keys);
		String newConfigType = MserviceCenterUtil.getNewConfigType(configType);
		configDao.batchDeleteConfig(clusterName, configAppName, keys, newConfigType);
		logger.info("DBConfigCenterSourceSaveImpl.delete success!");
	}

	@Override
	public List<ConfigDTO> getData(String configAppName, String configType) {
		logger.info("DBConfigCenterSourceSaveImpl.getData,configAppName:{},configType{}",configAppName,configType);
		String newConfigType = MserviceCenterUtil.getNewConfigType(configType);
		// Unlike the client source, this query filters by type in the DAO rather than in memory.
		List<ConfigPO> configDTOs  =configDao.queryNotDeletedConfig(clusterName,configAppName,newConfigType);
		logger.info("DBConfigCenterSourceSaveImpl.getData success!");
		return DBConfigCenterUtil.transferTODTO(configDTOs);
	}

	@Override
	public List<ConfigDTO> getAllData() {
		logger.info("DBConfigCenterSourceSaveImpl.getAllData");
		// Returns every config of the cluster, across all apps and types.
		List<ConfigPO> configDTOs  =configDao.queryAllConfigs(clusterName);
		logger.info("DBConfigCenterSourceSaveImpl.getAllData success!");
		return DBConfigCenterUtil.transferTODTO(configDTOs);
	}


	@Override
	public List<String> getConfigNames() {
		return configDao.queryConfigNames(clusterName);
	}

	@Override
	public List<ConfigMetaItem> getSupportedTypesMetaData(){
		List<ConfigMetaItem> items = new ArrayList<ConfigMetaItem>(8);
		String ipTips= BosRes.get("bos-mservice-center",
				"DBConfigCenterSourceSave_0",
				"请填写数据库IP地址和端口，格式如：127.0.0.1:3306。", new Object[0]);

		String ipDisplayName=BosRes.get("bos-mservice-center",
				"DBConfigCenterSourceSave_01",
				"数据库地址", new Object[0]);

		items.add(buildConfigMetaItem(ConfigUrlType.db, "ip", ipDisplayName, ipTips, true, false));
		String  schemaTips = BosRes.get("bos-mservice-center",
				"DBConfigCenterSourceSave_2",
				"请填写数据库库名。", new Object[0]);
		String  schemaDisplayName = BosRes.get("bos-mservice-center",
				"DBConfigCenterSourceSave_21",
				"库名", new Object[0]);
		items.add(buildConfigMetaItem(ConfigUrlType.db, "schema", schemaDisplayName, schemaTips, true, false));
		String dbTypeTips = BosRes.get("bos-mservice-center",
				"DBConfigCenterSourceSave_3",
				"请选择数据库类型。", new Object[0]);
		String dbTypeDisplayName= BosRes.get("bos-mservice-center",
				"DBConfigCenterSourceSave_31",
				"数据库类型", new Object[0]);
		// dbtype is the only combo box, and its choices come from buildDBTypeOptions.
		ConfigMetaItem dbtype = buildConfigMetaItem(ConfigUrlType.db, "dbtype", dbTypeDisplayName, dbTypeTips, true, false);
		dbtype.setComboBox(true);
		dbtype.setComboBoxOptions(buildDBTypeOptions());
		items.add(dbtype);
		String userTips = BosRes.get("bos-mservice-center",
				"DBConfigCenterSourceSave_4",
				"请填写数据库用户名。", new Object[0]);
		String userDisplayName = BosRes.get("bos-mservice-center",
				"DBConfigCenterSourceSave_41",
				"数据库用户名", new Object[0]);
		items.add(buildConfigMetaItem(ConfigUrlType.db, "user", userDisplayName, userTips, true, false));
		String pwdTips = BosRes.get("bos-mservice-center",
				"DBConfigCenterSourceSave_5",
				"请填写数据库密码。", new Object[0]);
		String pwdDisplayName  = BosRes.get("bos-mservice-center",
				"DBConfigCenterSourceSave_51",
				"数据库密码。", new Object[0]);
		// password differs from the other fields only in its last flag being true.
		items.add(buildConfigMetaItem(ConfigUrlType.db, "password", pwdDisplayName, pwdTips, true, true));
		String otherTips = BosRes.get("bos-mservice-center",
				"DBConfigCenterSourceSave_6",
				"如有其他可选参数请填写，格式为：参数名1=参数值1&参数名2=参数值2.如:isCluster=false&readonly=0。", new Object[0]);
		String otherDisplayName = BosRes.get("bos-mservice-center",
				"DBConfigCenterSourceSave_61",
				"其他可选参数", new Object[0]);
		// otherinfo holds extra parameters written as name=value pairs joined by '&'.
		items.add(buildConfigMetaItem(ConfigUrlType.db, "otherinfo", otherDisplayName, otherTips, true, false));
		return items;
	}

	private List<ComboBoxOption> buildDBTypeOptions() {
		// One option per DBType4Config value, in enum declaration order, pairing its name with its
		// numeric type converted to a string. The capacity of 20 is only an initial size.
		List<ComboBoxOption> options = new ArrayList<>(20);
		for (DBType4Config value : DBType4Config.values()) {
			ComboBoxOption dbtype = new ComboBoxOption(value.getName(),String.valueOf(value.getType()));
			options.add(dbtype);
		}
		return options;
	}
}
