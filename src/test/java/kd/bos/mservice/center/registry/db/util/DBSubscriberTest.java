/*
 * Checks that a listener given to DBSubscriber.subscribe is told the current provider urls and
 * category paths of a service key, and is told again when providers are saved or deleted in the
 * database or when another writer puts a new version entry in the cache. Each test subscribes a
 * listener that keeps only the last (urls, paths) pair it was given. It then polls that pair with
 * await until it matches the expected one. The fixture's database, cluster and tables are set up
 * before any test runs.
 */
package kd.bos.mservice.center.registry.db.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import kd.bos.mservice.center.common.CacheHelper;
import kd.bos.mservice.center.common.MserviceCenterConstants;
import kd.bos.mservice.center.common.MserviceCenterUtil;
import kd.bos.mservice.center.registry.db.DBSubscriber;
import kd.bos.mservice.kregistrycenter.RegistrationInfo;

/**
 * Subscribers of the database registry, told by the ProviderListManageTask that DBSubscriber runs
 * every second here.
 */
class DBSubscriberTest extends RegistryFixture {

    static {
        // Set in the class initializer, which runs after RegistryFixture's, so the property is in
        // place before the first test calls into the library.
        System.setProperty("mservice.center.registry.providerlist.period", "1");
    }

    /** What the listener of serviceKey was told last: urls, then paths. */
    private static AtomicReference<List<Object>> subscribe(String serviceKey) {
        AtomicReference<List<Object>> told = new AtomicReference<>();
        // The pair is held in an AtomicReference so that a value set from another thread is seen
        // by await's polling on the test thread.
        DBSubscriber.subscribe(serviceKey, CLUSTER, (urls, paths) -> told.set(List.of(urls, paths)));
        return told;
    }

    private static void await(AtomicReference<List<Object>> told, List<String> urls, Set<String> paths)
            throws InterruptedException {
        // Polls up to 100 times at 100 ms, about 10 s in all, and stops as soon as the pair
        // matches. Urls compare as lists, so order counts, while paths compare as sets, so order
        // does not. Before the first call the reference is null and never equals the expected
        // pair.
        for (int i = 0; i < 100 && !List.of(urls, paths).equals(told.get()); i++) {
            Thread.sleep(100);
        }
        // Reports the last pair seen if the wait ran out.
        assertEquals(List.of(urls, paths), told.get());
    }

    @Test
    void subscriberIsToldProvidersRegisteredAndUnregistered() throws Exception {
        RegistrationInfo a = register("s", CLUSTER + "a", CLUSTER, "dubbo://a:1/s", "pa");
        AtomicReference<List<Object>> told = subscribe("s");
        // A subscriber that joins after a provider exists is told that provider at once.
        await(told, List.of("dubbo://a:1/s"), Set.of("pa"));
        register("s", CLUSTER + "b", CLUSTER, "dubbo://b:1/s", "pb");
        // The expected urls are a then b, the order in which they were registered.
        await(told, List.of("dubbo://a:1/s", "dubbo://b:1/s"), Set.of("pa", "pb"));
        // Deleting a's row alone is expected to drop both its url and its path from what the
        // listener is told.
        RegistryDBHelper.deleteRegistyInfo(a);
        await(told, List.of("dubbo://b:1/s"), Set.of("pb"));
    }

    @Test
    void subscriberIsToldAnotherWritersVersion() throws Exception {
        AtomicReference<List<Object>> told = subscribe("v");
        // A key with no provider at all is still reported, as two empty collections.
        await(told, List.of(), Set.of());
        Map<byte[], byte[]> fields = new HashMap<>();
        fields.put(MserviceCenterUtil.encode(MserviceCenterConstants.VERSION), MserviceCenterUtil.encode("other"));
        fields.put(MserviceCenterUtil.encode(RegistryCacheHelper.URLS),
                MserviceCenterUtil.encode(new ArrayList<>(List.of("dubbo://x:1/v"))));
        fields.put(MserviceCenterUtil.encode(RegistryCacheHelper.PATHS), MserviceCenterUtil.encode(new HashSet<>(Set.of("px"))));
        // No database row exists for "v", so the expected urls and paths can only come from this
        // cache entry, which is written under the version key with a version value of "other" and
        // expires after 60 s.
        CacheHelper.hmset(RegistryCacheHelper.getVersionKey("v", CLUSTER), fields, 60);
        await(told, List.of("dubbo://x:1/v"), Set.of("px"));
    }

    @Test
    void laterSubscriberIsToldTheCurrentProviders() throws Exception {
        register("l", CLUSTER + "l", CLUSTER, "dubbo://l:1/l", "pl");
        await(subscribe("l"), List.of("dubbo://l:1/l"), Set.of("pl"));
        // Each subscribe call gets its own reference, so the second subscriber must be told the
        // current providers on its own, without any further change.
        await(subscribe("l"), List.of("dubbo://l:1/l"), Set.of("pl"));
    }
}
