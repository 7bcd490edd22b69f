/*
 * Stand-in for the host platform's configuration source; this library uses it only as the
 * enclosing type of CallBackEvent, through which a source reports changed keys to the host.
 */
package kd.bos.config.client.configcenter;

public interface KConfigCenterConfigurationSource {

    interface CallBackEvent {
        void fireAddedEvent(String key, String value);

        void fireUpdatedEvent(String key, String value);

        void fireRemovedEvent(String key, String value);
    }
}
