/*
 * Starts, at most once per JVM, a single-thread scheduler that runs an UpdateConfigTask at a fixed
 * rate, using the configured delay and period in seconds.
 */
package kd.bos.mservice.center.config.db.task;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.mservice.center.common.MserviceCenterConstants;

/**
 * 定时任务启动类
 */
public class DBConfigTaskStarter {

    private static ScheduledExecutorService ses = Executors.newScheduledThreadPool(1);

    private static volatile AtomicBoolean updateConfigStarter = new AtomicBoolean();

    /**
     * 更新配置
     */
    public static void startInstanceStatusMangeTask(String clusterName,String url){
        // compareAndSet lets only the first caller schedule the task, so later calls with another
        // cluster name or url are ignored.
        if(updateConfigStarter.compareAndSet(false,true)){
            ses.scheduleAtFixedRate(new UpdateConfigTask(clusterName,url), MserviceCenterConstants.UPDATE_CONFIG_DELAY , MserviceCenterConstants.UPDATE_CONFIG_PERIOD,TimeUnit.SECONDS);
        }
    }

}
