/*
 * A bean with no logic of its own. Values go in through the setters or the four-argument
 * constructor, and come out through the getters. getValue hands back the String field typed as
 * Object, and the status can be set only by the constructor.
 */
package kd.bos.mservice.center.config.db.common;

import java.io.Serializable;
import java.util.Date;

/**
 * One row of T_CBS_CC_CONFIG. Serializable, as lists of it are kept in the distributed cache.
 */
public class ConfigPO implements Serializable {

    /**
     * A fixed serialVersionUID keeps cached lists readable across builds as long as the fields
     * stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * A primitive long, so an unset id reads as 0 rather than null.
     */
    private long id;
    private String key;
    private String value;
    private Date updateTime;
    private ConfigStatusEnum status;
    private String appName;
    private String clusterName;
    private String configType;

    public ConfigPO() {
    }

    /**
     * Sets only the key, value, time and status. The id stays 0, and the app, cluster and type
     * stay null until their setters are called.
     */
    public ConfigPO(String key, String value, Date updateTime, ConfigStatusEnum status) {
        this.key = key;
        this.value = value;
        this.updateTime = updateTime;
        this.status = status;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public ConfigStatusEnum getStatus() {
        return status;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getConfigType() {
        return configType;
    }

    public void setConfigType(String configType) {
        this.configType = configType;
    }
}
