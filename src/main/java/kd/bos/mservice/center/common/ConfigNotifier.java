/*
 * Routes configuration add, update and remove events to callback listeners registered per cluster,
 * application and config type. Listeners live in a concurrent map under the key cluster_app_type,
 * where the type is passed through MserviceCenterUtil.getNewConfigType so that registration and
 * lookup build the same form. Each notify method either looks the listener up by those three parts
 * or takes it directly. It logs the key and value, then hands the work to operate, which applies
 * one of three shared function objects that call the matching fire method. When no listener is
 * found, the event is logged and then dropped.
 */
package kd.bos.mservice.center.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.config.client.configcenter.KConfigCenterConfigurationSource.CallBackEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 配置变化通知器，对配置变化的监视
 *
 */
public class ConfigNotifier {
    /**
     * Keyed by cluster_app_type; only the first listener registered for a key is kept.
     */
    private static Map<String, CallBackEvent> listeners = new ConcurrentHashMap<>(8);
    private static Function addFunction = new AddFunction();
    private static Function updateFunction = new UpdateFunction();
    private static Function removeFunction = new DeleteFunction();
    private static final Logger logger = LoggerFactory.getLogger(ConfigNotifier.class);

    public static void registerListener(String clusterName, String configAppName, String configType, CallBackEvent listener) {
        String key = clusterName + "_" + configAppName + "_" + MserviceCenterUtil.getNewConfigType(configType);
        // putIfAbsent ignores a second registration for the same cluster, application and type
        // instead of replacing the first, so the map must be cleared before a different listener
        // can take that key.
        listeners.putIfAbsent(key, listener);
    }

    /**
     * Clears every listener at once; no per-key removal exists in this class.
     */
    public static void unregisterListener() {
        listeners.clear();
    }

    public static void notifyAdded(String clusterName, String configAppName, String configType, String key, String value) {
        // The key must be built exactly as in registerListener. For example, cluster "c1", app "a"
        // and type t give "c1_a_" followed by the normalized t. Any difference finds no listener,
        // and the event is dropped after logging.
        String listnerKey = clusterName + "_" + configAppName + "_" + MserviceCenterUtil.getNewConfigType(configType);
        CallBackEvent callBackEvent = listeners.get(listnerKey);
        notifyAdded(key, value, callBackEvent);
    }

    public static void notifyAdded(String key, String value, CallBackEvent listener) {
        logger.info("ConfigNotifier.notifyAdded:add parameter Key-->{},value-->{}", key, value);
        operate(key, value, addFunction, listener);
    }

    public static void notifyUpdated(String clusterName, String configAppName, String configType, String key, String value) {
        String listnerKey = clusterName + "_" + configAppName + "_" + MserviceCenterUtil.getNewConfigType(configType);
        CallBackEvent callBackEvent = listeners.get(listnerKey);
        notifyUpdated(key, value, callBackEvent);
    }

    public static void notifyUpdated(String key, String value, CallBackEvent listener) {
        logger.info("ConfigNotifier.notifyUpdated:update parameter, Key-->{},value-->{}", key, value);
        operate(key, value, updateFunction, listener);
    }

    public static void notifyRemoved(String clusterName, String configAppName, String configType, String key, String value) {
        String listnerKey = clusterName + "_" + configAppName + "_" + MserviceCenterUtil.getNewConfigType(configType);
        CallBackEvent callBackEvent = listeners.get(listnerKey);
        notifyRemoved(key, value, callBackEvent);
    }

    public static void notifyRemoved(String key, String value, CallBackEvent listener) {
        logger.info("ConfigNotifier.notifyRemoved:remove parameter, Key-->{},value-->{}", key, value);
        operate(key, value, removeFunction, listener);
    }

    /**
     * A null listener means nothing was registered for the key, so the call does nothing beyond
     * the caller's log line.
     */
    private static void operate(String key, String value, Function function, CallBackEvent listener) {
        if (listener != null) {
            function.operate(key, value, listener);
        }
    }

    private static class AddFunction implements Function {
        @Override
        public void operate(String key, String value, CallBackEvent listener) {
            listener.fireAddedEvent(key, value);
        }
    }

    private static class UpdateFunction implements Function {
        @Override
        public void operate(String key, String value, CallBackEvent listener) {
            listener.fireUpdatedEvent(key, value);
        }
    }

    private static class DeleteFunction implements Function {
        @Override
        public void operate(String key, String value, CallBackEvent listener) {
            listener.fireRemovedEvent(key, value);
        }
    }

    /**
     * Lets operate share its null check across the three event kinds; the implementations hold no
     * state, so one static instance of each is reused.
     */
    private interface Function {
        void operate(String key, String value, CallBackEvent listener);
    }

}
