/*
 * Stores the monitor database-info string in the "monitordb" distributed cache region, under a key
 * built from a store region and the cluster name, with the path
 * clusterName/runtime/monitor/config/dbConfig passed alongside. The cache address is looked up
 * from config rows and recorded in the system property redis.serversForCache.monitordb only while
 * that property is unset, so the lookup runs at most once per JVM unless the property is cleared.
 * Each save re-reads all config rows, and any failure is rethrown as a KDException.
 */
package kd.bos.mservice.center.config.monitor.impl;

import java.util.List;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.config.client.configcenter.ConfigDTO;
import kd.bos.config.client.configcenter.ConfigType;
import kd.bos.config.client.configcenter.KConfigCenterFactory;
import kd.bos.config.client.configcenter.KConfigCenterSourceSave;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mservice.center.config.monitor.MonitorDBInfoSave;

public class DistrubuteCacheMonitorDBInfoSaveImpl implements MonitorDBInfoSave {

	private static final String MONITOR_DB_INFO_REGION = "monitordb";

	/**
	 * redis地址存储前缀
	 */
	private static final String CACHE_PREFIX = "redis.serversForCache";

	private static final String MONITOR_DB_INFO_KEY = CACHE_PREFIX+"."+MONITOR_DB_INFO_REGION;

	/**
	 * Written in place of a null dbInfo, so a value is always stored.
	 */
	private static final String NULLSTR = "#nullstring#";

	/**
	 * 存储数据对应的zookeeper地址域key
	 */
	private static final String STORE_REGION_KEY = "zoowhisper.debug.store.Region";
	/**
	 * 存储数据创建队列的key
	 */
	private static final String MQ_TAG_KEY = "mq.debug.queue.tag";

	/**
	 * 存储数据超时时间key
	 */
	private static final String TIME_OUT_KEY = "bos.zoowhisper.redis.timeout";

	/**
	 * 存储数据的key的组成部分
	 */
	private static final String MESSAGEKEY_MIDDLE = "zooeventify_";
	private static final String MESSAGEKEY_SUFFIX = "_data_map";

	private ConfigType configType;
	private String clusterName;
	private String configUrl;
	public DistrubuteCacheMonitorDBInfoSaveImpl(ConfigType configType,String configUrl,String clusterName){
		this.configType = configType;
		this.clusterName = clusterName;
		this.configUrl = configUrl;
	}
	@Override
	public void save(String dbInfo) {
		try {
			// Once the property holds any value, including an empty string, later calls skip the
			// address lookup.
			String redisUrl = System.getProperty(MONITOR_DB_INFO_KEY);
			// 根据配置，使用不同的redis
			KConfigCenterSourceSave sourceForSave = KConfigCenterFactory.getSourceForSave(configType, configUrl, clusterName);
			List<ConfigDTO> allData = sourceForSave.getAllData();

			if(redisUrl == null){
				redisUrl = MonitorDBUtil.getValue(allData,CACHE_PREFIX+".supperzoo","");
				// The "supperzoo" address wins; otherwise the general cache address is used, and
				// even an empty result is stored in the property.
				if(redisUrl== null || redisUrl.trim().length()==0){
					redisUrl = MonitorDBUtil.getValue(allData,CACHE_PREFIX,"");
					System.setProperty(MONITOR_DB_INFO_KEY, redisUrl);
				}else{
					System.setProperty(MONITOR_DB_INFO_KEY, redisUrl);
				}
			}
			String path = clusterName+"/runtime/monitor/config";
			String nodeName ="dbConfig";
			path += "/"+nodeName;

			// 获取redis
			DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(MONITOR_DB_INFO_REGION);
			// 从配置中获取存储区域实例
			String region = MonitorDBUtil.getValue(allData,STORE_REGION_KEY,"");
			// Falls back to the queue tag. If both are missing the region is empty; e.g. region
			// "r1" and cluster "c" give "r1zooeventify_c_data_map", and with no region the key is
			// "zooeventify_c_data_map".
			if(region==null || "".equals(region)){
				region = MonitorDBUtil.getValue(allData,MQ_TAG_KEY,"");
			}
			// 获取redis主key
			String redisMessageKey = region+MESSAGEKEY_MIDDLE+ clusterName+MESSAGEKEY_SUFFIX;

			// 从配置中获取redis超时时间（秒），未配置时默认6912000
			Integer timeout = Integer.parseInt(MonitorDBUtil.getValue(allData,TIME_OUT_KEY,"6912000"));
			// The timeout is in seconds, and the default 6912000 equals 80 days. A non-numeric
			// configured value throws NumberFormatException, which the catch wraps.
			cache.put(redisMessageKey,path,dbInfo==null?NULLSTR:dbInfo,timeout,TimeUnit.SECONDS);
		}catch (Exception e){
			throw  new KDException(BosErrorCode.bOS,"save monitor dbinfo error",e);
		}


	}

}
