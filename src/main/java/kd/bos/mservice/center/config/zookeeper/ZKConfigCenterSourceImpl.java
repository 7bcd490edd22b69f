/*
 * Reads the configuration entries stored as direct child nodes of one ZooKeeper path and reports
 * their changes to a callback. init resolves the client and the root path, and builds a
 * PathChildrenCache that also keeps node data, but does not start it. registListener attaches a
 * listener that turns child add, update and remove events into ConfigNotifier calls, and starts
 * the cache on its first successful call. getData copies the cache into a key-to-string map, so it
 * sees entries only once the cache has been started. close closes the cache.
 */
package kd.bos.mservice.center.config.zookeeper;

import com.google.common.io.Closeables;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.config.client.configcenter.KConfigCenterConfigurationSource;
import kd.bos.config.client.configcenter.KConfigCenterSource;
import kd.bos.config.client.util.ConfigUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mservice.center.common.ConfigNotifier;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 从ZooKeeper中实现配置信息数据源<br>
 * ZK数据结构：<br>
 * /数字苍穹/config/服务名/环境类型/配置项key --> 配置值 <br>
 */
public class ZKConfigCenterSourceImpl implements KConfigCenterSource {
	private static final Logger logger = LoggerFactory.getLogger(ZKConfigCenterSourceImpl.class);

	/**
	 * Node bytes are decoded as UTF-8, both in getData and in the listener.
	 */
	private final Charset charset = Charset.forName("UTF-8");
	private CuratorFramework client = null;
	private String configRootPath = null;
	private PathChildrenCache pathChildrenCache = null;
	/**
	 * Makes sure pathChildrenCache is started only once across registListener calls; it goes back
	 * to false when starting fails, so a later call can try again.
	 */
	private AtomicBoolean hasStarted = new AtomicBoolean(false);

	@Override
	public void init(String url, String clusterName, String configAppName, String configType) {
		this.client = ZKFactory.getZKClient(url);
		this.configRootPath = ConfigUtils.getConfigPath(clusterName, configAppName, configType);
		// The true flag makes the cache keep each child's data, which getData and the listener
		// both read.
		this.pathChildrenCache = new PathChildrenCache(this.client, this.configRootPath, true);
	}

	@Override
	public Map<String, Object> getData() {
		try {
			// Reads the local cache rather than ZooKeeper, so the map reflects only the events the
			// cache has applied so far.
			List<ChildData> children = this.pathChildrenCache.getCurrentData();
			Map<String, Object> all = new HashMap<>(children.size());
			for (ChildData child : children) {
				String path = child.getPath();
				// A child path R/key, where R is configRootPath, becomes just key.
				String key = removeRootPath(path);
				byte[] valueArr = child.getData();
				String value = new String(valueArr, this.charset);

				all.put(key, value);
			}
			logger.debug("getCurrentData() retrieved [{}] config elements.", children.size());
			return all;
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.configZookeepConfig, new Object[] { "getCurrentData failed" });
		}
	}

	@Override
	public void registListener(final KConfigCenterConfigurationSource.CallBackEvent callBackEvent) {
		// Each call adds another listener, so after two calls every event reaches both callbacks.
		this.pathChildrenCache.getListenable().addListener(new PathChildrenCacheListener() {

			@Override
			public void childEvent(CuratorFramework aClient, PathChildrenCacheEvent event) {
				PathChildrenCacheEvent.Type eventType = event.getType();
				ChildData data = event.getData();
				String path = null;
				// Events that carry no child data, such as connection state changes, are ignored.
				if (data != null) {
					path = data.getPath();
					String key = removeRootPath(path);
					byte[] value = data.getData();
					String stringValue = new String(value, charset);
					logger.debug("received update to pathName [{}], eventType [{}]", new Object[] { path, eventType });
					logger.debug("key [{}], and value [{}]", key, stringValue);

					if (eventType == PathChildrenCacheEvent.Type.CHILD_ADDED) {
						ConfigNotifier.notifyAdded(key, stringValue, callBackEvent);
					} else if (eventType == PathChildrenCacheEvent.Type.CHILD_UPDATED) {
						ConfigNotifier.notifyUpdated(key, stringValue, callBackEvent);
					} else if (eventType == PathChildrenCacheEvent.Type.CHILD_REMOVED) {
						ConfigNotifier.notifyRemoved(key, stringValue, callBackEvent);
					}
				}
			}
		});
		/* 只有第一次调用registListener()方法时才启动监听器 */
		if (this.hasStarted.compareAndSet(false, true)) {
			// start(true) loads the existing children before it returns.
			try {
				/* 注册好ChildListener后再启动才能监听 */
				this.pathChildrenCache.start(true);
			} catch (Exception e) {
				// Lets a later registListener call retry the start; the listener added by this
				// call stays registered.
				this.hasStarted.set(false);
				throw new KDException(e, BosErrorCode.configZookeepConfig, new Object[] { "start zookeeper failed" });
			}
		}
	}

	@Override
	public void close() {
		try {
			// With the swallow flag set to true, Guava logs and swallows an IOException from
			// closing, so the catch below is not expected to run.
			Closeables.close(this.pathChildrenCache, true);
		} catch (IOException exc) {
			logger.error("IOException should not have been thrown.", exc);
		}
	}

	/**
	 * String.replace removes every occurrence of configRootPath plus "/"; for example, root /a/b
	 * turns "/a/b/k1" into "k1".
	 */
	private String removeRootPath(String nodePath) {
		return nodePath.replace(this.configRootPath + "/", "");
	}

	/**
	 * Returns a Properties object filled from value, read as key=value lines through a
	 * StringReader.
	 */
	private Properties getProperties(String value) {
		Properties properties = new Properties();
		try (StringReader reader = new StringReader(value)) {
			/*
			 * properties默认存在乱码问题，需用StringReader方式load
			 * （InputStream方式也会以ISO-8859-1存在乱码问题）
			 */
			properties.load(reader);
		} catch (IOException e) {
			/* StringReader通常不会抛IOException， 不考虑异常的处理业务逻辑 */
		}
		return properties;
	}
}
