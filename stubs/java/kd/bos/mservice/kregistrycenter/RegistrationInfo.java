/*
 * Stand-in for the host platform's RegistrationInfo: one provider (or consumer) url of a service
 * registered by one instance. Address and service path are read from the url.
 */
package kd.bos.mservice.kregistrycenter;

import java.net.URI;
import java.util.Date;

public class RegistrationInfo {
    public String fullUrl;
    public String categoryPath;
    private String serviceKey;
    private String rootPath;
    private String clusterName;
    private String instanceId;
    private Date updateTime;

    public RegistrationInfo(String fullUrl) {
        this.fullUrl = fullUrl;
    }

    public String getServicePath() {
        return fullUrl == null ? null : URI.create(fullUrl).getPath();
    }

    public String getAddress() {
        if (fullUrl == null) {
            return null;
        }
        URI uri = URI.create(fullUrl);
        return uri.getPort() < 0 ? uri.getHost() : uri.getHost() + ":" + uri.getPort();
    }

    public String getServiceKey() {
        return serviceKey;
    }

    public void setServiceKey(String serviceKey) {
        this.serviceKey = serviceKey;
    }

    public String getRootPath() {
        return rootPath;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }
}
