/*
 * Stand-in for the host platform's Instance: this process's cluster, from the setting clusterName.
 */
package kd.bos.instance;

import kd.bos.util.SystemProperties;

public class Instance {

    public static String getClusterName() {
        return SystemProperties.getWithEnv("clusterName");
    }
}
