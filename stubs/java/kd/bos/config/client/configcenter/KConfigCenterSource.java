/*
 * Stand-in for the host platform's client-side config source interface, which the host inits,
 * hands a CallBackEvent, reads and closes.
 */
package kd.bos.config.client.configcenter;

import java.util.Map;

public interface KConfigCenterSource {

    void init(String url, String clusterName, String configAppName, String configType);

    Map<String, Object> getData();

    void registListener(KConfigCenterConfigurationSource.CallBackEvent callBackEvent);

    void close();
}
