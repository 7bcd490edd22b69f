/*
 * Listeners and the last notified providers live in static maps shared by every thread. subscribe
 * adds a listener and replays the last state. The first subscribe schedules ProviderListManageTask
 * once for the whole process. notifyChange records each new state and calls the key's listeners
 * only when the state differs from the previous one.
 */
package kd.bos.mservice.center.registry.db;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;

import kd.bos.mservice.center.common.MserviceCenterConstants;
import kd.bos.mservice.center.common.Tuple;
import kd.bos.mservice.center.registry.db.task.ProviderListManageTask;
import kd.bos.mservice.center.registry.db.util.RegistryCacheHelper;

/**
 * Subscribers of the database registry, per version key "serviceKey&###&clusterName". The first
 * subscription starts ProviderListManageTask, which reloads the subscribed services and calls
 * notifyChange; listeners are told the providers' urls and category paths when they change.
 */
public class DBSubscriber {

    /**
     * CopyOnWriteArrayList lets notifyChange loop over a snapshot while subscribe adds listeners.
     */
    private static Map<String, List<BiConsumer<List<String>, Set<String>>>> listeners = new ConcurrentHashMap<>(8);

    /**
     * Holds the last urls and paths per key. notifyChange uses it to detect changes, and subscribe
     * uses it to brief late subscribers.
     */
    private static Map<String, Tuple<List<String>, Set<String>>> notified = new ConcurrentHashMap<>(8);

    /**
     * One scheduler thread runs the provider-list task.
     */
    private static ScheduledExecutorService ses = Executors.newScheduledThreadPool(1);

    /**
     * Flips to true once and is never reset, so the task is scheduled once and never stopped.
     */
    private static AtomicBoolean providerListStarter = new AtomicBoolean();

    public static void subscribe(String serviceKey, String clusterName, BiConsumer<List<String>, Set<String>> listener) {
        String versionKey = RegistryCacheHelper.getVersionKey(serviceKey, clusterName);
        listeners.computeIfAbsent(versionKey, k -> new CopyOnWriteArrayList<>()).add(listener);
        // A later subscriber of a key is told the providers the others were last told.
        Tuple<List<String>, Set<String>> last = notified.get(versionKey);
        if (last != null) {
            listener.accept(last.item1, last.item2);
        }
        // Only the first subscriber, for any key, wins the compare-and-set. The task starts
        // without delay and repeats every PROVIDER_LIST_PERIOD seconds.
        if (providerListStarter.compareAndSet(false, true)) {
            ses.scheduleAtFixedRate(new ProviderListManageTask(), 0, MserviceCenterConstants.PROVIDER_LIST_PERIOD, TimeUnit.SECONDS);
        }
    }

    public static Set<String> getSubscribKey() {
        // Returns the map's live key view, so keys subscribed later show up in it too.
        return listeners.keySet();
    }

    /**
     * Calls the key's listeners unless the urls and paths are those they were last told.
     */
    public static void notifyChange(String versionKey, List<String> fullUrls, Set<String> paths) {
        // The new state is stored even when nothing changed. The first call for a key always
        // notifies, even with an empty list. List order counts, so [a, b] after [b, a] notifies
        // again.
        Tuple<List<String>, Set<String>> last = notified.put(versionKey, Tuple.create(fullUrls, paths));
        if (last != null && Objects.equals(last.item1, fullUrls) && Objects.equals(last.item2, paths)) {
            return;
        }
        // A key with no listeners notifies nobody, but its state is still recorded.
        for (BiConsumer<List<String>, Set<String>> listener : listeners.getOrDefault(versionKey, List.of())) {
            listener.accept(fullUrls, paths);
        }
    }
}
