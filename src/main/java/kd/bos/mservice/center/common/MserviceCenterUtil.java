/*
 * Static helpers for the service center: gzip-compressed Hessian encoding of objects and back, a
 * log switch kept in step with configuration, a one-line dump of a RegistrationInfo, parsing of
 * key=value configuration text into a map, group and config-type naming, and string decoding
 * through EncUtil.
 */
package kd.bos.mservice.center.common;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;
import java.util.Properties;

import kd.bos.mservice.center.common.decode.EncUtil;
import kd.bos.mservice.common.serialization.support.nativehessian.NativeHessianSerialization;
import kd.bos.mservice.kregistrycenter.RegistrationInfo;
import kd.bos.util.ConfigurationUtil;

import org.apache.commons.lang.ArrayUtils;

public class MserviceCenterUtil {
	private static boolean isLogEnable = true;

	static {
		// The observer rewrites the flag whenever the log setting changes, and the current value
		// serves as the default.
		ConfigurationUtil.observeBoolean(MserviceCenterConstants.LOGENABLE_KEY, isLogEnable, enable -> isLogEnable = enable);
	}

	public static byte[] encode(Object data) {
		// Null becomes an empty array, which decode maps back to null.
		return data == null ? new byte[0] : NativeHessianSerialization.gzipSerialize(data);
	}

	public static <T> T decode(byte[] data) {
		return (T) ((data == null || data.length == 0) ? null : NativeHessianSerialization.gzipDeserialize(data));
	}

	public static boolean isLogEnable() {
		return isLogEnable;
	}

	public static String toString(RegistrationInfo registrationInfo) {
		StringBuilder builder = new StringBuilder();
		builder.append("registrationInfo: [servicePath:").append(registrationInfo.getServicePath())
				.append(",categoryPath:").append(registrationInfo.categoryPath).append(",serviceKey:")
				.append(registrationInfo.getServiceKey()).append(",rootPath:").append(registrationInfo.getRootPath())
				.append(",clusterName:").append(registrationInfo.getClusterName()).append(",instanceId:")
				.append(registrationInfo.getInstanceId()).append(",fullurl:").append(registrationInfo.fullUrl)
				.append("]");
		return builder.toString();
	}

	public static void loadProperties(String content, Map<String, Object> values, boolean nacos) throws IOException {
		// When the property is unset the default is "custom", so the line-splitting parser runs
		// unless another value is configured.
		if ("custom".equals(System.getProperty(MserviceCenterConstants.PARSE_PROPERTIES, "custom"))) {
			loadByCustom(content, values, nacos);
		} else {
			loadByProperties(content, values, nacos);
		}
	}

	private static void loadByCustom(String content, Map<String, Object> values, boolean nacos) {
		// Splits on newline only, so a CRLF line keeps its carriage return until replaceAll strips
		// it. Lines with no '=' or a leading '=' are skipped, and a repeated key overwrites the
		// earlier one. For example, "a = b\r" stores "a" mapped to "b".
		String[] keyValues = content.split("\n");
		String key;
		String value;
		for (String keyValue : keyValues) {
			int index = keyValue.indexOf("=");
			if (index > 0) {
				key = keyValue.substring(0, index);
				value = keyValue.substring(index + 1);
				// With the nacos flag set, a value that trims to NACOS_VALUE_EMPTY is stored as an
				// empty string.
				if (value == null || (MserviceCenterConstants.NACOS_VALUE_EMPTY.equals(value.trim()) && nacos)) {
					value = "";
				} else {
					value = value.replaceAll("\r", "");
				}
				values.put(key.trim(), value.trim());
			}
		}
	}

	private static void loadByProperties(String content, Map<String, Object> values, boolean nacos)
			throws IOException {
		Properties properties = new Properties();
		try (StringReader reader = new StringReader(content)) {
			properties.load(reader);
		}
		for (Map.Entry<Object, Object> next : properties.entrySet()) {
			String value = (String) next.getValue();
			if (value == null || (MserviceCenterConstants.NACOS_VALUE_EMPTY.equals(value.trim()) && nacos)) {
				value = "";
			} else {
				value = value.replaceAll("\r", "");
			}
			// Unlike the custom parser, the value gets no final trim here.
			values.put((String) next.getKey(), value);
		}
	}

	public static String getGroup(String group, String clusterName) {
		String prefix = clusterName + "_";
		if (!MserviceCenterConstants.NAMESPACE_IN_ONE) {
			return group;
		}

		// The cluster prefix is added only once: cluster "c1" with group "g" gives "c1_g", and
		// "c1_g" comes back unchanged.
		if (group.startsWith(prefix)) {
			return group;
		}
		return prefix + group;
	}

	public static String getNewConfigType(String configType) {
		String newConfigType = configType;
		// Config types listed in ISOLATED_GROUPS keep their name, and all others become PROP_NAME.
		boolean isIsolatedGroup = ArrayUtils.contains(MserviceCenterConstants.ISOLATED_GROUPS, newConfigType);
		if (!isIsolatedGroup) {
			newConfigType = MserviceCenterConstants.PROP_NAME;
		}
		return newConfigType;
	}

	public static String decode(String encodeStr) {
		return EncUtil.decode(encodeStr);
	}
}
