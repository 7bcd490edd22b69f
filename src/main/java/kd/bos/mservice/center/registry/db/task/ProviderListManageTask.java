/*
 * A scheduled task that keeps this node's view of service providers in sync with the shared
 * registry and occasionally purges stale registry rows. Each run first decides, from a run counter
 * and a random divisor, whether to clean up: stale instances and their registrations are removed,
 * then stale registrations whose instance no longer exists. It then walks every subscribed version
 * key. For each key whose cached version fails the check, it refreshes the local cache and
 * notifies subscribers when cached URLs exist, and otherwise asks RegistryUtil to update the
 * service.
 */
package kd.bos.mservice.center.registry.db.task;

import com.alibaba.fastjson.JSON;

import java.security.SecureRandom;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.DateUtils;
import kd.bos.mservice.center.common.MserviceCenterConstants;
import kd.bos.mservice.center.common.ResultHandler;
import kd.bos.mservice.center.registry.db.DBSubscriber;
import kd.bos.mservice.center.registry.db.util.RegistryCacheHelper;
import kd.bos.mservice.center.registry.db.util.RegistryDBHelper;
import kd.bos.mservice.center.registry.db.util.RegistryUtil;
import kd.bos.mservice.kregistrycenter.RegistrationInfo;

public class ProviderListManageTask implements Runnable {
	private static final Log logger = LogFactory.getLog(ProviderListManageTask.class);
	
	private String clusterName;
	private static final String threadName = "ProviderListManageTask-Thread";
	/**
	 * Set only after a cleanup completes without an exception, so a failed cleanup is retried on a
	 * later matching run.
	 */
	private boolean hasDeleted;
	/**
	 * Counts every run, including failed ones, and drives the modulo test in run.
	 */
	private long count;
	private int deleteOnSomeCircleTimes;
	
	public ProviderListManageTask(){
		try {
			clusterName = Instance.getClusterName();
			SecureRandom random = new SecureRandom();
			//保证集群中的机器不会同时删除超过6小时的数据
			this.deleteOnSomeCircleTimes = random.nextInt(100) + 1;
		} catch (Exception e) {
			logger.error("init ProviderListManageTask error",e);
		}
	}
	
	@Override
	public void run() {
		Thread.currentThread().setName(ProviderListManageTask.threadName);
		try {
			// The count starts at 0, so the first run always attempts cleanup.
			if(!hasDeleted && (count%deleteOnSomeCircleTimes) == 0){
				try {
					this.deleteRegistryInfo();
					this.hasDeleted = true;
				}catch (Exception e) {
					logger.error("deleteRegistryInfo error",e);
				}
			}
			Set<String> versionKeys = DBSubscriber.getSubscribKey();
			if (versionKeys != null && versionKeys.size() > 0) {
				Iterator<String> iterator = versionKeys.iterator();
				while(iterator.hasNext()) {
					String versionKey = iterator.next();
					// A key is assumed to join the service key and the cluster name with
					// SPLIT_CHAR; index 0 is the service and index 1 is the cluster.
					String[] serviceKeyAndClusterName = versionKey.split(MserviceCenterConstants.SPLIT_CHAR);
					if (!RegistryCacheHelper.checkVersion(versionKey)) {
						List<String> fullUrsl = RegistryCacheHelper.hgetUrls(versionKey);
						// An empty or missing URL list means the cache has nothing to publish, so
						// the service is rebuilt through updateService instead.
						if (fullUrsl != null && fullUrsl.size() > 0) {
							Set<String> paths = RegistryCacheHelper.hgetPaths(versionKey);
							RegistryUtil.updateLocalCache(serviceKeyAndClusterName[0], serviceKeyAndClusterName[1], fullUrsl,RegistryCacheHelper.hgetVersion(versionKey));
							logger.debug("notifyChange-->versionKey:{},,urls:{}", versionKey, JSON.toJSONString(fullUrsl));
							DBSubscriber.notifyChange(versionKey, fullUrsl, paths);
							continue;
						}else{
							RegistryUtil.updateService(versionKey, serviceKeyAndClusterName[0], serviceKeyAndClusterName[1]);
						}
					}
				}
			}
		} catch (Throwable e) {
			logger.error("execute ProviderListManageTask error",e);
		}
		// The increment sits outside the try, so exceptions cannot stall the schedule.
		count++;
	}
	
	private void deleteRegistryInfo() {
		// The cutoff is the current time minus DEAD_TIME seconds; anything last active or updated
		// before it counts as stale.
		final Date deleteTime = DateUtils.plusSecondsWithDate(new Date(),
				-MserviceCenterConstants.DEAD_TIME.intValue());
		final Set<String> deleteInstanceIds = new HashSet<String>(8);
		final Set<Long> deleteIds = new HashSet<Long>(8);
		// 查询所有实例，并收集超时未活跃的实例
		Set<String> allInstanceIds = RegistryDBHelper.queryAllInstance(clusterName, new ResultHandler() {

			@Override
			protected Set<String> doHandle(ResultSet resultSet) throws SQLException {
				Set<String> tempAllInstanceIds = new HashSet<String>(8);
				while (resultSet.next()) {
					Long id = resultSet.getLong("FID");
					String instanceId = resultSet.getString("FINSTANCEID");
					Timestamp date = resultSet.getTimestamp("FLASTACTIVETIME");
					if (date.before(deleteTime)) {
						deleteInstanceIds.add(instanceId);
						deleteIds.add(id);
					}
					// Every instance id, stale ones included, is returned so the second pass can
					// tell orphaned registrations apart.
					tempAllInstanceIds.add(instanceId);
				}
				return tempAllInstanceIds;
			}
		});
		deleteExceed6HoursService(deleteInstanceIds, deleteIds);
		List<RegistrationInfo> registyInfos = RegistryDBHelper.queryRegistryInfoByInstanceId(null, clusterName);
		deleteServiceNotExistsInLivingInstance(deleteTime, allInstanceIds, registyInfos);
	}
	
	private void deleteExceed6HoursService(Set<String> deleteInstanceIds,Set<Long> deleteIds) {
		if (deleteInstanceIds.size() > 0) {
			RegistryDBHelper.deleteRegistryAndLivingInstance(deleteInstanceIds, deleteIds, clusterName);
		}
	}

	private void deleteServiceNotExistsInLivingInstance(Date deleteTime, Set<String> allInstanceIds,
			List<RegistrationInfo> registyInfos) {
		// 删除不在活着的服务的注册信息
		Set<String> needDelteServiceInstanceIds = new HashSet<String>(registyInfos.size());
		for (RegistrationInfo registyInfo : registyInfos) {
			// A registration is removed only when it is both older than the cutoff and its
			// instance id is absent from the instance query.
			if (registyInfo.getUpdateTime().before(deleteTime)) {
				if (!allInstanceIds.contains(registyInfo.getInstanceId())) {
					needDelteServiceInstanceIds.add(registyInfo.getInstanceId());
				}
			}
		}
		if (!needDelteServiceInstanceIds.isEmpty()) {
			RegistryDBHelper.deleteRegistryInfo(needDelteServiceInstanceIds, clusterName);
		}
	}
}
