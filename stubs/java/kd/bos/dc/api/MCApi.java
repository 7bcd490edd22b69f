/*
 * Stand-in for the host platform's management center (MC) API, a server that can't be had: its
 * answer about the config center database is read from settings on this machine,
 * mc.db.ip, mc.db.port, mc.db.instance, mc.db.user, mc.db.password, mc.db.type and optionally
 * mc.db.schema.
 */
package kd.bos.dc.api;

import kd.bos.dc.api.model.DBInstance;
import kd.bos.util.SystemProperties;

public class MCApi {

    public static DBInstance getConfigCenterDBInstance() {
        DBInstance instance = new DBInstance();
        instance.setDbip(SystemProperties.getWithEnv("mc.db.ip"));
        instance.setDbport(SystemProperties.getWithEnv("mc.db.port"));
        instance.setDBInsatnce(SystemProperties.getWithEnv("mc.db.instance"));
        instance.setDbuser(SystemProperties.getWithEnv("mc.db.user"));
        instance.setDbpassword(SystemProperties.getWithEnv("mc.db.password"));
        instance.setDbtype(SystemProperties.getWithEnv("mc.db.type"));
        instance.setDbSchema(SystemProperties.getWithEnv("mc.db.schema"));
        return instance;
    }
}
