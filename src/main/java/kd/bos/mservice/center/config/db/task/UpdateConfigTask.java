/*
 * Periodically brings the locally cached configs of each config app in a cluster in line with
 * shared state. On each run, for every app whose local version check fails, it reads the configs
 * from the distributed cache, or from the database if the cache has none, and hands them with the
 * local copy to DBConfigCenterUtil.compareAndUpdate. It also tries to purge rows marked deleted on
 * a random cycle until one purge succeeds, and reloads the app name list every 20 runs or whenever
 * the list is missing or empty.
 */
package kd.bos.mservice.center.config.db.task;

import java.security.SecureRandom;
import java.util.List;

import kd.bos.mservice.center.common.DBCongfigTypeEnum;
import kd.bos.mservice.center.config.db.common.ConfigPO;
import kd.bos.mservice.center.config.db.util.ConfigCacheHelper;
import kd.bos.mservice.center.config.db.util.ConfigDao;
import kd.bos.mservice.center.config.db.util.DBConfigCenterUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateConfigTask implements Runnable{

    private static final Logger logger = LoggerFactory.getLogger(UpdateConfigTask.class);

    private  static  final  String THREAD_NAME = "UpdateConifgTask-Thread";

    private boolean deleted;

    private String clusterName;

    private  List<String> configAppNames;

    /**
     * Number of runs so far, counted whether or not a run failed; it drives both the purge cycle
     * and the name reload cycle.
     */
    private long count;

    private ConfigDao configDao;

    /**
     * Random cycle length from 1 to 100; a purge is tried on runs where count is a multiple of it,
     * e.g. with 7 on runs 0, 7, 14 and so on.
     */
    private int deleteOnSomeCircleTimes;

    public UpdateConfigTask(String  clusterName,String url){
        this.clusterName = clusterName;
        this.configDao = new ConfigDao(DBCongfigTypeEnum.DBCONFIG_CLIENT,url);
        try {
            SecureRandom random = new SecureRandom();
            // The +1 keeps the value at least 1, so the modulo in run never divides by zero.
            this.deleteOnSomeCircleTimes = random.nextInt(100)+1;
            // If this query fails, configAppNames stays null and the first run loads it instead.
            this.configAppNames = this.configDao.queryConfigNames(clusterName);
        }catch (Exception e){
            logger.error("init UpdateConfigTask error",e);
        }
    }

    @Override
    public void run() {
        Thread.currentThread().setName(THREAD_NAME);
        try {
            // count starts at 0, so the first run always tries a purge unless deleted is already
            // set.
            if(!deleted&&count%deleteOnSomeCircleTimes==0){
                try {
                    boolean result = configDao.deleteStatusOfDeletedConfig(clusterName);
                    if(result){
                        // deleteStatusOfDeletedConfig catches its own errors and returns false, so
                        // a failed purge leaves deleted unset and is retried on the next multiple.
                        deleted = true;
                    }
                }catch (Exception e){
                    logger.error("deleteStatusOfDeletedConfig error",e);
                }
            }
            // With count starting at 0 the list is reloaded on runs 0, 20, 40 and so on, and also
            // whenever it is null or empty.
            if(configAppNames==null||configAppNames.size()==0||count%20==0){
                configAppNames = configDao.queryConfigNames(clusterName);
            }
            for (String appName:configAppNames){
                boolean samed = ConfigCacheHelper.checkVersion(clusterName,appName);
                if(!samed){
                    List<ConfigPO> distriubuteConfigDTOS = ConfigCacheHelper.hgetConfig(clusterName,appName);
                    if(distriubuteConfigDTOS!=null&&distriubuteConfigDTOS.size()>0){
                        List<ConfigPO> localConfigs = ConfigCacheHelper.getConfigsFromLocal(clusterName,appName);
                        DBConfigCenterUtil.compareAndUpdate(distriubuteConfigDTOS,localConfigs,false,clusterName,appName);
                        continue;
                    }else {
                        // Database fallback; unlike the cache path it passes true as the third
                        // argument to compareAndUpdate, and nothing is done if the database has no
                        // rows for the app.
                        List<ConfigPO> dbConfigDTOS = configDao.queryAllConfigs(clusterName,appName);
                        if(dbConfigDTOS!=null&&dbConfigDTOS.size()>0){
                            List<ConfigPO> localConfigs = ConfigCacheHelper.getConfigsFromLocal(clusterName,appName);
                            DBConfigCenterUtil.compareAndUpdate(dbConfigDTOS,localConfigs,true,clusterName,appName);
                        }
                    }
                }
            }
        }catch (Throwable e){
            // Catching Throwable keeps the exception from reaching the scheduler, which would
            // otherwise cancel all later runs of a fixed-rate task.
            logger.error("execute UpdateConifgTask error",e);
        }
        // This also runs after a failure.
        count++;
    }
}
