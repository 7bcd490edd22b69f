/*
 * Serves configuration read from a database to the config-center client. init records the cluster,
 * app and type and starts the instance-status task before creating a client-side ConfigDao.
 * getData reads every non-deleted config for the cluster and app and refreshes the local cache
 * with all of them. It then returns only those of the current type, as key-value pairs. The cache
 * and listeners are tied to cluster and app, and close clears both.
 */
package kd.bos.mservice.center.config.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.config.client.configcenter.KConfigCenterConfigurationSource;
import kd.bos.config.client.configcenter.KConfigCenterSource;
import kd.bos.mservice.center.common.ConfigNotifier;
import kd.bos.mservice.center.common.DBCongfigTypeEnum;
import kd.bos.mservice.center.common.MserviceCenterUtil;
import kd.bos.mservice.center.config.db.common.ConfigPO;
import kd.bos.mservice.center.config.db.task.DBConfigTaskStarter;
import kd.bos.mservice.center.config.db.util.ConfigCacheHelper;
import kd.bos.mservice.center.config.db.util.ConfigDao;
import kd.bos.mservice.center.config.db.util.DBConfigCenterUtil;

public class DBConfigCenterSourceImpl implements KConfigCenterSource {

	private String configAppName;
	private String clusterName;
	private String configType;
	
	private ConfigDao configDao;

	@Override
	public void init(String url, String clusterName, String configAppName,
			String configType) {
		this.configAppName=configAppName;
		this.clusterName=clusterName;
		this.configType=configType;
		DBConfigTaskStarter.startInstanceStatusMangeTask(clusterName,url);
		configDao=new ConfigDao(DBCongfigTypeEnum.DBCONFIG_CLIENT,url);
	}

	/**
	 * 查询数据库中未删除的配置，更新到本地缓存后，
	 * 返回当前配置类型的配置给客户端
	 */
	@Override
	public Map<String, Object> getData() {
		// The requested type is mapped with getNewConfigType and compared without regard to case
		// by lowercasing with the English locale, so a stored "Foo" matches a requested "foo".
		String newConfigType = MserviceCenterUtil.getNewConfigType(configType);
		List<ConfigPO> returnDTOs=new ArrayList<>(2);
		List<ConfigPO> configPOs  =configDao.queryNotDeletedConfig(clusterName,configAppName);
		// When the query returns null or an empty list, the cache is left untouched and an empty
		// list is converted.
		if(configPOs!=null&&configPOs.size()>0) {
			ConfigCacheHelper.updateLocalConfigs(clusterName, configAppName, configPOs);
			for(ConfigPO dto : configPOs){
				if(dto.getConfigType().toLowerCase(Locale.ENGLISH).equals(newConfigType.toLowerCase(Locale.ENGLISH))){
					returnDTOs.add(dto);
				}
			}
		}
		return DBConfigCenterUtil.transferToKeyValue(returnDTOs);
	}

	@Override
	public void registListener(KConfigCenterConfigurationSource.CallBackEvent callBackEvent) {
		ConfigNotifier.registerListener(clusterName, configAppName, configType, callBackEvent);
	}

	@Override
	public void close() {
		ConfigCacheHelper.clearConfig(clusterName, configAppName);
		ConfigNotifier.unregisterListener();
	}
}
