/*
 * Collects the callback events as text and offers a polling wait, so tests can assert on the order
 * of events once they have arrived.
 */
package kd.bos.mservice.center;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import kd.bos.config.client.configcenter.KConfigCenterConfigurationSource.CallBackEvent;

/**
 * The host's CallBackEvent in the tests: records each event as "added k=v", "updated k=v" or
 * "removed k=v".
 */
public class Events implements CallBackEvent {

    /**
     * CopyOnWriteArrayList, because callbacks add from client threads while the test thread reads.
     */
    public final List<String> seen = new CopyOnWriteArrayList<>();

    @Override
    public void fireAddedEvent(String key, String value) {
        seen.add("added " + key + "=" + value);
    }

    @Override
    public void fireUpdatedEvent(String key, String value) {
        seen.add("updated " + key + "=" + value);
    }

    @Override
    public void fireRemovedEvent(String key, String value) {
        seen.add("removed " + key + "=" + value);
    }

    /** Waits up to 10 s for the condition, as events come asynchronously; false on time-out. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        // The condition is tested before each 50 ms sleep. It returns true at once when the
        // condition already holds, and false only when the condition is still false after the
        // deadline.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            Thread.sleep(50);
        }
        return true;
    }
}
