/*
 * Declares a single operation that persists a monitoring database-info string; each implementation
 * picks its store.
 */
package kd.bos.mservice.center.config.monitor;

/**
 * 保存监控uidb回源接口
 *
 */
public interface MonitorDBInfoSave {
	public void save(String dbInfo);
}
