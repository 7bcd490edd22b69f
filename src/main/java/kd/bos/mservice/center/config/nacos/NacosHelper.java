/*
 * Connects to a Nacos server described by one connection string and makes sure its namespace
 * exists before use. The constructor parses the string into the properties field.
 * createConfigService then runs initNamespaces, which lists namespaces over HTTP and creates the
 * configured one only when it is absent, and only after that builds the Nacos ConfigService kept
 * in service. getConfigs is a separate path that logs in for an access token and fetches the
 * configuration history listing for a given namespace id. properties must be filled before any
 * HTTP call, since every call reads the server address from it.
 */
package kd.bos.mservice.center.config.nacos;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.nacos.api.NacosFactory;
import com.alibaba.nacos.api.config.ConfigService;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.bundle.BosRes;
import kd.bos.config.client.util.HttpUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mservice.center.common.MserviceCenterConstants;
import kd.bos.util.StringUtils;

import org.apache.log4j.Logger;

class NacosHelper {

    /**
     * Holds serverAddr, namespace, username and the decoded password; filled once by the
     * constructor and read by every HTTP call and by NacosFactory.
     */
    protected Properties properties;
    protected ConfigService service;

    private static final String NAMESPACE_QUERY = "/nacos/v1/console/namespaces";
    private static final String AUTHENTICATION = "/nacos/v1/auth/login";
    private static final String ALL_CONFIGS_QUERY = "/nacos/v2/cs/history/configs";

    /**
     * Query template for creating a namespace: the configured namespace serves as id, name and
     * description at once, and the placeholders are filled by plain string replacement in
     * initNamespaces.
     */
    private static final String PARAMS = "?customNamespaceId=${namespace}"
            + "&namespaceName=${namespace}&namespaceDesc=${namespace}"
            + "&username=${username}&password=${password}";

    private static final Logger LOGGER = Logger.getLogger(NacosHelper.class);

    private NacosHelper() {

    }

    /**
     * 配置项格式：
     *
     * <pre>
     * 不推荐配置命名空间，若有配置默认都会创建，不要在nacos里自行创建 eg: 127.0.0.1:8848/defaultGroup?user=xxxx&password=xxxxx
     * </pre>
     */

    public NacosHelper(String configUrl) throws Exception {
        // Order matters: createConfigService reads these properties, so they must be parsed first.
        this.properties = getProperties(configUrl);
        this.service = createConfigService();
    }

    protected final ConfigService createConfigService() throws Exception {
        // Runs before the factory call so the ConfigService never starts against a namespace that
        // does not exist yet; a failure here aborts construction.
        initNamespaces();
        return NacosFactory.createConfigService(properties);
    }

    public void shutdown() throws Exception {
        this.service.shutDown();
    }

    /**
     * 获取连接的配置项。配置项格式：host:port/namespace?user=xxxx&password=xxxxx
     */
    private Properties getProperties(String configUrl) throws Exception {
        Properties properties = new Properties();
        int addressIdx = configUrl.indexOf("?");
        if (addressIdx == -1) {
            throw new Exception("Invalid nacos url: " + configUrl);
        }
        String serverAddressAndNs = configUrl.substring(0, addressIdx);
        int nsIdx = serverAddressAndNs.indexOf("/");
        if (nsIdx == -1) {
            throw new Exception("Invalid nacos url: " + configUrl);
        }
        properties.setProperty("serverAddr", serverAddressAndNs.substring(0, nsIdx));
        properties.setProperty("namespace", serverAddressAndNs.substring(nsIdx + 1, addressIdx));
        String uriQuery = configUrl.substring(addressIdx + 1);
        String[] queries = uriQuery.split("&");
        Map<String, String> params = new HashMap<String, String>();
        for (String query : queries) {
            // Splits on the first = only, so values may themselves contain =; parts with no = are
            // skipped, values are not URL-decoded, and a repeated name keeps its last value.
            int idx = query.indexOf("=");
            if (idx != -1) {
                params.put(query.substring(0, idx), query.substring(idx + 1));
            }
        }
        // Properties rejects null values, so a missing user parameter ends in a
        // NullPointerException; the password is stored only after Encrypters.decode.
        properties.setProperty("username", params.get("user"));
        properties.setProperty("password", Encrypters.decode(params.get("password")));
        return properties;
    }

    /**
     * 初始化命名空间
     */
    private void initNamespaces() throws Exception {
        String namespace = properties.getProperty("namespace");
        List<String> namespaces = getNamespaces();
        // Existing namespaces are matched by exact, case-sensitive comparison with the value taken
        // from the URL.
        if (namespaces.contains(namespace)) {
            return;
        }
        String url = properties.getProperty("serverAddr");
        String username = properties.getProperty("username");
        String psd = properties.getProperty("password");
        String params = PARAMS.replace("${namespace}", namespace).replace("${username}", username).replace("${password}", URLEncoder.encode(psd, StandardCharsets.UTF_8.name()));
        String real = url + NAMESPACE_QUERY + params;
        String resp = HttpUtils.post(real, new HashMap<>(), new HashMap<>(), MserviceCenterConstants.CONNECT_TIMEOUT_DEFAULT, MserviceCenterConstants.RETRY_TIME_DEFAULT);
        // Boolean.parseBoolean treats anything except a case-insensitive true, including null or
        // an error body, as a failure.
        boolean success = Boolean.parseBoolean(resp);
        if (!success) {
            LOGGER.error("API: " + url + NAMESPACE_QUERY);
            throw new KDException(BosErrorCode.systemError,
                    String.format(BosRes.get("bos-mservice-center", "NacosHelper_0", "创建命名空间失败。响应结果：%s"), resp));
        }
    }

    /**
     * 获取所有命名空间
     */
    private List<String> getNamespaces() throws Exception {
        String url = properties.getProperty("serverAddr");
        String resp = HttpUtils.get(url + NAMESPACE_QUERY);
        if (StringUtils.isEmpty(resp)) {
            throw new KDException(BosErrorCode.systemError, BosRes.get("bos-mservice-center", "NacosHelper_1", "获取命名空间列表响应为空，请检查Nacos服务。"));
        }
        try {
            // Expects an object whose data array holds objects with a namespace field; each of
            // those values becomes one list entry.
            JSONObject info = JSONObject.parseObject(resp);
            JSONArray namespaces = info.getJSONArray("data");
            List<String> rs = new ArrayList<>(namespaces.size());
            for (Object o : namespaces) {
                JSONObject ns = (JSONObject) o;
                rs.add(ns.getString("namespace"));
            }
            return rs;
        } catch (JSONException e) {
            //响应不是合法的JSON。
            LOGGER.info(String.format("Response from remote: %s", e.getMessage()));
            // Only malformed JSON ends up here; an empty response was already rejected above.
            throw new Exception(String.format(BosRes.get("bos-mservice-center", "NacosHelper_2", "获取命名空间列表响应异常。")), e);
        }
    }


    /**
     * 获取所有的配置项
     */
    public String getConfigs(String alias) throws Exception {
        String accessToken = getAccessToken();
        String url = properties.getProperty("serverAddr");
        // alias is appended as namespaceId unchanged; if login produced no token, the request is
        // still sent with an empty or null accessToken.
        return HttpUtils.get(url + ALL_CONFIGS_QUERY
                + "?namespaceId=" + alias
                + "&accessToken=" + accessToken);
    }


    /**
     * 获取accessToken
     */
    private String getAccessToken() throws Exception {
        String url = properties.getProperty("serverAddr");
        Map<String, Object> body = new HashMap<>();
        // Credentials go in the request body; the password is the already decoded value from
        // getProperties.
        body.put("username", properties.get("username"));
        body.put("password", properties.get("password"));
        String resp = HttpUtils.post(url + AUTHENTICATION, new HashMap<>(), body, MserviceCenterConstants.CONNECT_TIMEOUT_DEFAULT, MserviceCenterConstants.RETRY_TIME_DEFAULT);
        // A bad login reply never throws: an empty response or unparsable JSON yields an empty
        // string, and a reply without accessToken yields null.
        if (StringUtils.isEmpty(resp)) {
            return StringUtils.getEmpty();
        }
        try {
            JSONObject info = JSONObject.parseObject(resp);
            return info.getString("accessToken");
        } catch (Exception e) {
            LOGGER.error("Login to nacos failed, error:" + e.getMessage(), e);
            return StringUtils.getEmpty();
        }

    }

}
