/*
 * Writes the monitor database-info string as the UTF-8 data of the ZooKeeper node <zk
 * root><cluster>/runtime/monitor/config/dbConfig. It creates the node when absent and overwrites
 * it otherwise. The ZooKeeper address is the "gov.zk.url" config value when present, else
 * configUrl, and every failure is rethrown as a KDException.
 */
package kd.bos.mservice.center.config.monitor.impl;

import java.nio.charset.StandardCharsets;
import java.util.List;

import kd.bos.config.client.configcenter.ConfigDTO;
import kd.bos.config.client.configcenter.ConfigType;
import kd.bos.config.client.configcenter.KConfigCenterFactory;
import kd.bos.config.client.configcenter.KConfigCenterSourceSave;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mservice.center.config.monitor.MonitorDBInfoSave;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.api.ACLBackgroundPathAndBytesable;
import org.apache.curator.framework.api.BackgroundPathAndBytesable;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.Stat;

public class ZKMonitorDBInfoSaveImpl implements MonitorDBInfoSave {
	private ConfigType configType;
	private String clusterName;
	private String configUrl;
	public ZKMonitorDBInfoSaveImpl(ConfigType configType,String configUrl,String clusterName){
		this.configType = configType;
		this.clusterName = clusterName;
		this.configUrl = configUrl;
	}
	@Override
	public void save(String dbInfo) {
		try {
			KConfigCenterSourceSave sourceForSave = KConfigCenterFactory.getSourceForSave(configType, configUrl, clusterName);
			List<ConfigDTO> allData = sourceForSave.getAllData();

			String pathUrl = MonitorDBUtil.getValue(allData,"gov.zk.url","");
			// An empty or missing gov.zk.url falls back to the config center URL given to the
			// constructor.
			if(pathUrl==null||"".equals(pathUrl)){
				pathUrl = configUrl;
			}

			String path = clusterName+"/runtime/monitor/config";
			String zkStorePath = ZKFactory.getZkRootPath(pathUrl)+path;
			String nodeName ="dbConfig";
			String nodePath = zkStorePath+"/"+nodeName;
			CuratorFramework client = ZKFactory.getZKClient(pathUrl);
			// 保存zk节点，不存在则创建
			Stat exists = client.checkExists().forPath(nodePath);
			if(exists==null){
				// Missing parent nodes are created as container nodes, while the dbConfig node
				// itself is persistent, with an open ACL so any client may read or write it.
				ACLBackgroundPathAndBytesable<String> persistentCreate = client.create().creatingParentContainersIfNeeded().withMode(CreateMode.PERSISTENT);
				BackgroundPathAndBytesable<String> create = persistentCreate.withACL(ZooDefs.Ids.OPEN_ACL_UNSAFE);
				// A null dbInfo throws NullPointerException here, which the catch wraps; no null
				// placeholder is used on this path.
				create.forPath(nodePath,dbInfo.getBytes(StandardCharsets.UTF_8));
			}else{
				// setData without a version overwrites whatever data the node holds.
				client.setData().forPath(nodePath,dbInfo.getBytes(StandardCharsets.UTF_8));
			}
		}catch (Exception e){
			throw new KDException(BosErrorCode.bOS,"save monitor dbinfo error",e);
		}

	}

}
