/*
 * The start: a short example that plays the host platform. It picks the store, creates the
 * plug-in classes and calls them, one command per job, printing what comes back.
 */
package example;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.config.client.configcenter.ConfigDTO;
import kd.bos.config.client.configcenter.ConfigType;
import kd.bos.config.client.configcenter.KConfigCenterConfigurationSource;
import kd.bos.config.client.configcenter.KConfigCenterFactory;
import kd.bos.config.client.configcenter.KConfigCenterSource;
import kd.bos.config.client.configcenter.KConfigCenterSourceSave;
import kd.bos.mservice.center.common.MserviceCenterTableInit;
import kd.bos.mservice.center.config.db.DBConfigCenterSourceImpl;
import kd.bos.mservice.center.config.monitor.MonitorDBInfoSave;
import kd.bos.mservice.center.config.monitor.MonitorDBInfoSaveFactory;
import kd.bos.mservice.center.config.nacos.NacosConfigCenterSourceImpl;
import kd.bos.mservice.center.config.zookeeper.ZKConfigCenterSourceImpl;
import kd.bos.mservice.center.registry.db.DBSubscriber;
import kd.bos.mservice.center.registry.db.util.RegistryDBHelper;
import kd.bos.mservice.kregistrycenter.RegistrationInfo;

public class HostExample {

    private static final String USAGE = "usage: (zk|db|nacos) <url> <cluster> (save <app> <type> k=v... | delete <app> <type> k... | get <app> <type> | all | names | fields | watch <app> <type> | monitor <dbInfo>)\n"
            + "       registry <cluster> (register <serviceKey> <instanceId> <fullUrl> [categoryPath] | unregister <serviceKey> <instanceId> | heartbeat <instanceId> | providers <serviceKey> | watch <serviceKey>)";

    /**
     * Dispatches on the first argument. "registry" with at least two more arguments goes to
     * registry, for example "registry c1 providers svc" gives cluster c1, command providers and
     * the arguments [svc]. Anything else with at least four arguments goes to configCenter, and
     * shorter input prints the usage. The final System.exit ends the JVM even when other threads
     * started by the clients are still alive.
     */
    public static void main(String[] args) throws Exception {
        if (args.length >= 3 && "registry".equals(args[0])) {
            registry(args[1], args[2], Arrays.copyOfRange(args, 3, args.length));
        } else if (args.length >= 4) {
            configCenter(args[0], args[1], args[2], args[3], Arrays.copyOfRange(args, 4, args.length));
        } else {
            usage();
        }
        System.exit(0);
    }

    /**
     * Works on a store chosen by name. Each case asks KConfigCenterFactory for a fresh source, so
     * nothing is shared between commands.
     */
    private static void configCenter(String store, String url, String cluster, String command, String[] a) throws Exception {
        // An unknown store name gives null. usage then exits with status 2, so the switch never
        // runs with a null type.
        ConfigType type = "zk".equals(store) ? ConfigType.ZK : "db".equals(store) ? ConfigType.DB
                : "nacos".equals(store) ? ConfigType.NACOS : null;
        if (type == null) {
            usage();
        }
        // The switch key is the command plus the argument count, capped at 2. For example, "save
        // app t k=v k2=w" has four arguments and gives "save/2", while "get app" gives "get/1",
        // which falls to the default case. save and delete with exactly two arguments pass an
        // empty map or an empty set.
        switch (command + "/" + (a.length == 0 ? 0 : a.length == 1 ? 1 : 2)) {
            case "save/2":
                Map<String, Object> properties = new LinkedHashMap<>();
                // Arguments after the app and the type are key=value pairs. Only the first '='
                // splits a pair, so "k=a=b" gives key k and value "a=b", and "k=" gives an empty
                // value.
                for (String pair : Arrays.copyOfRange(a, 2, a.length)) {
                    int eq = pair.indexOf('=');
                    // A missing '=' (-1) or an empty key (0) is rejected. LinkedHashMap keeps the
                    // given order, and a repeated key keeps its last value.
                    if (eq < 1) {
                        usage();
                    }
                    properties.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
                // The key list is copied before save, so the printed keys are exactly those handed
                // to save.
                List<String> keys = List.copyOf(properties.keySet());
                KConfigCenterFactory.getSourceForSave(type, url, cluster).save(a[0], a[1], properties);
                System.out.println("saved " + keys);
                break;
            case "delete/2":
                KConfigCenterFactory.getSourceForSave(type, url, cluster).delete(a[0], a[1],
                        new LinkedHashSet<>(Arrays.asList(a).subList(2, a.length)));
                System.out.println("deleted " + Arrays.asList(a).subList(2, a.length));
                break;
            case "get/2":
                print(KConfigCenterFactory.getSourceForSave(type, url, cluster).getData(a[0], a[1]));
                break;
            case "all/0":
                print(KConfigCenterFactory.getSourceForSave(type, url, cluster).getAllData());
                break;
            case "names/0":
                KConfigCenterFactory.getSourceForSave(type, url, cluster).getConfigNames().forEach(System.out::println);
                break;
            case "fields/0":
                for (KConfigCenterSourceSave.ConfigMetaItem item : KConfigCenterFactory.getSourceForSave(type, url, cluster).getSupportedTypesMetaData()) {
                    // Prints one line per item as key | display name | description, followed by
                    // each combo-box option as name=value when options exist.
                    StringBuilder line = new StringBuilder(item.getKey()).append(" | ").append(item.getDisplayName())
                            .append(" | ").append(item.getDescription());
                    if (item.getComboBoxOptions() != null) {
                        item.getComboBoxOptions().forEach(o -> line.append(" | ").append(o.getName()).append('=').append(o.getValue()));
                    }
                    System.out.println(line);
                }
                break;
            case "watch/2":
                watch(type, url, cluster, a[0], a[1]);
                break;
            case "monitor/1":
                // The factory chooses the saver from the store type, so the printed class name
                // shows which implementation handled the dbInfo argument.
                MonitorDBInfoSave saver = MonitorDBInfoSaveFactory.getMonitorDBInfoSave(type, url, cluster);
                saver.save(a[0]);
                System.out.println("saved with " + saver.getClass().getSimpleName());
                break;
            default:
                usage();
        }
    }

    /**
     * Sets the host's configUrl setting when it is not set, then inits the client source, hands
     * it a CallBackEvent, prints getData and then each event until stopped.
     */
    private static void watch(ConfigType type, String url, String cluster, String app, String configType) throws InterruptedException {
        String urlType = type == ConfigType.ZK ? "zookeeper" : type == ConfigType.DB ? "db" : "nacos";
        if (System.getProperty("configUrl") == null) {
            System.setProperty("configUrl", urlType + "@" + url);
        }
        // type is never null here, because configCenter exits on an unknown store before reaching
        // watch.
        KConfigCenterSource source = type == ConfigType.ZK ? new ZKConfigCenterSourceImpl()
                : type == ConfigType.DB ? new DBConfigCenterSourceImpl() : new NacosConfigCenterSourceImpl();
        // init comes first, before the listener is registered or getData is called.
        source.init(url, cluster, app, configType);
        source.registListener(new KConfigCenterConfigurationSource.CallBackEvent() {
            @Override
            public void fireAddedEvent(String key, String value) {
                System.out.println("added " + key + "=" + value);
            }

            @Override
            public void fireUpdatedEvent(String key, String value) {
                System.out.println("updated " + key + "=" + value);
            }

            @Override
            public void fireRemovedEvent(String key, String value) {
                System.out.println("removed " + key + "=" + value);
            }
        });
        // The current data is printed once. Later changes arrive only through the listener.
        source.getData().forEach((k, v) -> System.out.println(k + "=" + v));
        System.out.println("watching; stop with Ctrl-C");
        // The hook closes the source when the process ends. Joining the current thread waits on
        // itself, so the call blocks until the process is stopped.
        Runtime.getRuntime().addShutdownHook(new Thread(source::close));
        Thread.currentThread().join();
    }

    private static void registry(String cluster, String command, String[] a) throws Exception {
        // A clusterName set with -D wins over the cluster argument.
        if (System.getProperty("clusterName") == null) {
            System.setProperty("clusterName", cluster);
        }
        // The count is capped at 4, so register with five or more arguments still matches
        // "register/4" and ignores the rest. The regex accepts register with 3 or 4 arguments,
        // unregister with 2, and the other commands with 1.
        String call = command + "/" + Math.min(a.length, 4);
        if (!call.matches("register/[34]|unregister/2|(heartbeat|providers|watch)/1")) {
            usage();
        }
        // The registry table is set up before any RegistryDBHelper call, and only after the
        // command has been validated.
        MserviceCenterTableInit.initDBRegistryTable();
        switch (call) {
            case "register/3":
            case "register/4":
                RegistrationInfo info = registration(a[0], a[1], cluster, a[2]);
                // The optional fourth argument becomes the category path. Without it the path is
                // null.
                info.categoryPath = a.length > 3 ? a[3] : null;
                RegistryDBHelper.saveRegistyInfo(info);
                System.out.println("registered " + a[2]);
                break;
            case "unregister/2":
                // For deletion the fullUrl is null. Only the service key, instance id and cluster
                // are filled in.
                RegistryDBHelper.deleteRegistyInfo(registration(a[0], a[1], cluster, null));
                System.out.println("unregistered " + a[0] + " of " + a[1]);
                break;
            case "heartbeat/1":
                // The argument is the instance id. A null or zero result means there is no row, so
                // a living-instance row is inserted. Otherwise the row's last-active time is
                // updated, and the helper's return value is printed either way.
                Long id = RegistryDBHelper.queryInstanceId(a[0], cluster);
                if (id == null || id == 0) {
                    System.out.println("living instance " + RegistryDBHelper.insertLivingInStance(a[0], cluster));
                } else {
                    System.out.println("heartbeat " + RegistryDBHelper.updateLastActiveTime(id));
                }
                break;
            case "providers/1":
                for (RegistrationInfo provider : RegistryDBHelper.queryServiceByServiceKey(a[0], cluster)) {
                    System.out.println(provider.fullUrl + " | " + provider.getInstanceId() + " | " + provider.getUpdateTime());
                }
                break;
            case "watch/1":
                // The listener receives the providers' urls and category paths. DBSubscriber's
                // task first runs with no delay, so the first report can come almost at once.
                DBSubscriber.subscribe(a[0], cluster, (urls, paths) -> System.out.println("providers " + urls + " paths " + paths));
                System.out.println("watching; stop with Ctrl-C");
                // Blocks until the process is stopped, as in watch.
                Thread.currentThread().join();
                break;
            default:
                usage();
        }
    }

    /**
     * Builds the registration passed to save and delete. fullUrl goes through the constructor and
     * may be null.
     */
    private static RegistrationInfo registration(String serviceKey, String instanceId, String cluster, String fullUrl) {
        RegistrationInfo info = new RegistrationInfo(fullUrl);
        info.setServiceKey(serviceKey);
        info.setInstanceId(instanceId);
        info.setClusterName(cluster);
        return info;
    }

    private static void print(List<ConfigDTO> dtos) {
        for (ConfigDTO dto : dtos) {
            System.out.println(dto.getConfigAppName() + "/" + dto.getConfigType() + " " + dto.getKey() + "=" + dto.getValue());
        }
    }

    /**
     * Every caller relies on the exit with status 2, because the code after a usage call assumes
     * valid input.
     */
    private static void usage() {
        System.err.println(USAGE);
        System.exit(2);
    }
}
