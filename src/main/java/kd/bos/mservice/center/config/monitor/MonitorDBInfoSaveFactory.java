/*
 * Picks where monitor database info is saved by reading all rows from the given config source on
 * every call. A row whose key equals "bos.zoowhisper.type" (ignoring case) decides: the value
 * "zookeeper" selects the ZooKeeper writer and any other value the distributed-cache writer.
 * Without such a row, a ZK config type selects ZooKeeper and every other type the cache. Each call
 * returns a new writer built from the same three arguments.
 */
package kd.bos.mservice.center.config.monitor;

import java.util.List;
import java.util.Optional;

import kd.bos.config.client.configcenter.ConfigDTO;
import kd.bos.config.client.configcenter.ConfigType;
import kd.bos.config.client.configcenter.KConfigCenterFactory;
import kd.bos.config.client.configcenter.KConfigCenterSourceSave;
import kd.bos.mservice.center.config.monitor.impl.DistrubuteCacheMonitorDBInfoSaveImpl;
import kd.bos.mservice.center.config.monitor.impl.ZKMonitorDBInfoSaveImpl;

public class MonitorDBInfoSaveFactory {

	public static MonitorDBInfoSave getMonitorDBInfoSave(ConfigType configType,String configUrl,String clusterName){
		// 从配置中心读取全部配置
		KConfigCenterSourceSave sourceForSave = KConfigCenterFactory.getSourceForSave(configType, configUrl, clusterName);
		List<ConfigDTO> allData = sourceForSave.getAllData();
		// Only the first matching row counts if several share that key.
		Optional<ConfigDTO> first = allData.stream()
				.filter(dto -> dto.getKey().equalsIgnoreCase("bos.zoowhisper.type"))
				.findFirst();

		// 根据distribute类型，返回相应的存储监控uidb回源的思路
		if(first.isPresent()){
			// A null value falls through to the cache writer, because equalsIgnoreCase(null) is
			// false.
			String type = (String)first.get().getValue();
			if("zookeeper".equalsIgnoreCase(type)){
				return new ZKMonitorDBInfoSaveImpl(configType,configUrl,clusterName);
			}else {
				return new DistrubuteCacheMonitorDBInfoSaveImpl(configType,configUrl,clusterName);
			}
		}else {
			// 默认
			if(configType == ConfigType.ZK){
				return new ZKMonitorDBInfoSaveImpl(configType,configUrl,clusterName);
			}else {
				return new DistrubuteCacheMonitorDBInfoSaveImpl(configType,configUrl,clusterName);
			}
		}
	}
}
