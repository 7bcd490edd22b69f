/*
 * Stores and reads service-registry state in two tables through MserviceCenterDBTools on the
 * registry data source. Service rows are keyed by service key, instance and cluster, and
 * living-instance rows carry each instance's last heartbeat time. Registration inserts a service
 * row and then makes sure a living-instance row exists; RegistryCacheHelper is used to skip rows
 * already written and is cleared on deletion. Heartbeats refresh the living-instance time by its
 * FID, and lookups by service key join both tables and keep only recently active instances. Batch
 * deletes build IN lists through two private builders that return null for empty input, which
 * callers treat as nothing to do.
 */
package kd.bos.mservice.center.registry.db.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.DateUtils;
import kd.bos.mservice.center.common.DBCongfigTypeEnum;
import kd.bos.mservice.center.common.MserviceCenterConstants;
import kd.bos.mservice.center.common.MserviceCenterDBTools;
import kd.bos.mservice.center.common.MserviceCenterUtil;
import kd.bos.mservice.center.common.ResultHandler;
import kd.bos.mservice.center.common.Tuple;
import kd.bos.mservice.kregistrycenter.RegistrationInfo;

/**
 * Holds no state of its own, so every method is static. Persistence goes through the registry data
 * source, and the in-process record of written services goes through RegistryCacheHelper.
 */
public class RegistryDBHelper {
    private static final Log logger = LogFactory.getLog(RegistryDBHelper.class);

    // 保存服务信息
    private static final String SAVE_SERVICE_SQL = "INSERT INTO T_CBS_RC_SERVICE(FID,FSERVICEIDENTITY,FSERVICEPATH,FFULLURL,FPADDRESS,FINSTANCEID,FCREATETIME,FUPDATETIME,FCLUSTERNAME,FCATEGORYPATH)" + " VALUES(?,?,?,?,?,?,?,?,?,?)";

    // 删除服务信息
    private static final String DELETE_SERVICE_SQL = "DELETE FROM T_CBS_RC_SERVICE WHERE FSERVICEIDENTITY = ?"
            + " AND FINSTANCEID = ? AND FCLUSTERNAME = ?";

    // 查询服务信息
    private static final String QUERY_SERVICE_SQL = "SELECT A.FFULLURL,A.FSERVICEIDENTITY,A.FINSTANCEID,B.FLASTACTIVETIME,A.FCATEGORYPATH "
            + " FROM T_CBS_RC_SERVICE A INNER JOIN T_CBS_LIVINGINSTANCE B ON A.FINSTANCEID=B.FINSTANCEID"
            + " WHERE A.FSERVICEIDENTITY = ? AND A.FCLUSTERNAME = ?";

    /**
     * Has no WHERE clause, so queryRegistryInfoByInstanceId always appends its own filter on
     * instance ids and cluster name.
     */
    private static final String QUERY_REGISTRY_INFO_SQL = "SELECT A.FFULLURL,A.FSERVICEIDENTITY,A.FINSTANCEID,A.FUPDATETIME,A.FCLUSTERNAME"
            + " FROM T_CBS_RC_SERVICE A ";

    // 保存服务实例信息
    private static final String SAVE_LIVINGINSTANCE_SQL = "INSERT INTO T_CBS_LIVINGINSTANCE(FID,FINSTANCEID,FCLUSTERNAME,FLASTACTIVETIME,FCREATETIME,FUPDATETIME)"
            + " VALUES(?,?,?,NOW(),NOW(),NOW())";

    // 查询服务实例信息
    private static final String QUERY_LIVINGINSTANCE_SQL = "SELECT FID FROM T_CBS_LIVINGINSTANCE WHERE FINSTANCEID =? and FCLUSTERNAME = ?";

    /**
     * The rows go to whatever ResultHandler queryAllInstance is given, in the column order FID,
     * FINSTANCEID, FLASTACTIVETIME.
     */
    private static final String QUERY_ALLLIVINGINSTANCE_SQL = "SELECT FID,FINSTANCEID, FLASTACTIVETIME"
            + " FROM T_CBS_LIVINGINSTANCE WHERE FCLUSTERNAME = ?";

    // 更新最后心跳的时间
    private static final String UPDATE_LIVINGINSTANCE_SQL = "UPDATE T_CBS_LIVINGINSTANCE SET" + " FLASTACTIVETIME = NOW() WHERE FID = ? ";

    // 删除僵尸实例信息
    private static final String DELETE_LIVINGINSTANCE_SQL = "DELETE FROM T_CBS_LIVINGINSTANCE";

    /**
     * Used only as a prefix: buildDeleteRegistrySqlAndParams appends a WHERE clause with an IN
     * list and the cluster name, so the statement is never run without a filter.
     */
    private static final String DELETE_SERVICE_SQL_PREFIX = "DELETE FROM T_CBS_RC_SERVICE";

    /**
     * 保存服务信息
     * 
     * @param registyInfo
     */
    public static void saveRegistyInfo(RegistrationInfo registyInfo) {
        // The ten slots follow the column order of SAVE_SERVICE_SQL. The first five text values
        // are replaced by a single space when null, while the cluster name and category path are
        // passed unchanged.
        Object[] params = new Object[10];
        params[0] = ID.genLongId();
        params[1] = registyInfo.getServiceKey() == null ? " " : registyInfo.getServiceKey();
        params[2] = registyInfo.getServicePath() == null ? " " : registyInfo.getServicePath();
        params[3] = registyInfo.fullUrl == null ? " " : registyInfo.fullUrl;
        params[4] = registyInfo.getAddress() == null ? " " : registyInfo.getAddress();
        params[5] = registyInfo.getInstanceId() == null ? " " : registyInfo.getInstanceId();
        // One Date instance is reused so that the create time and the update time of the new row
        // are identical.
        Date date = new Date();
        params[6] = date;
        params[7] = date;
        params[8] = registyInfo.getClusterName();
        params[9] = registyInfo.categoryPath;

        // The cache check stops the same service, instance, cluster and category path from
        // inserting a second service row when registration is repeated in this process.
        boolean exists = RegistryCacheHelper.serviceHasInit(registyInfo.getServiceKey(), registyInfo.getInstanceId(),
                registyInfo.getClusterName(), registyInfo.categoryPath);

        if (MserviceCenterUtil.isLogEnable()) {
            logger.info(MserviceCenterUtil.toString(registyInfo));
        }

        if (!exists) {
            try {
                boolean addResult = MserviceCenterDBTools.execute(
                        MserviceCenterDBTools.getDataSource(DBCongfigTypeEnum.DBREGISTRY, null), SAVE_SERVICE_SQL, params);
                // execute reporting false is treated like an SQL failure, and both cases become a
                // KDException carrying the registration details.
                if (!addResult) {
                    throw new KDException(BosErrorCode.bOS, new Object[] {buildErrorMsg(registyInfo, null)});
                }
            } catch (SQLException e) {
                throw new KDException(BosErrorCode.bOS, buildErrorMsg(registyInfo, null), e);
            }

            // Errors in this block are only logged, so a service row that was already inserted
            // stays in place. If the error comes before initService, the cache is not marked
            // either.
            try {
                Long id = queryInstanceId(registyInfo.getInstanceId(), registyInfo.getClusterName());
                // queryInstanceId returns null when no row matches, and a zero FID is treated the
                // same way. Either case creates the living-instance row that the join in
                // QUERY_SERVICE_SQL needs before this service can be found by key.
                if (id == null || id == 0) {
                    insertLivingInStance(registyInfo.getInstanceId(), registyInfo.getClusterName());
                }
                RegistryCacheHelper.initService(registyInfo.getServiceKey(), registyInfo.getInstanceId(),
                        registyInfo.getClusterName(), registyInfo.categoryPath);
            } catch (Throwable e) {
                logger.error("save living instance error", e);
            }
        } else {
            if (MserviceCenterUtil.isLogEnable()) {
                logger.info("registyInfo exists!");
            }
        }
    }

    /**
     * 删除服务信息
     * 
     * @param registyInfo
     */
    public static void deleteRegistyInfo(RegistrationInfo registyInfo) {
        // Matches the three WHERE placeholders of DELETE_SERVICE_SQL in order: service key,
        // instance id, cluster name.
        Object[] params = new Object[3];
        params[0] = registyInfo.getServiceKey();
        params[1] = registyInfo.getInstanceId();
        params[2] = registyInfo.getClusterName();

        try {
            boolean deleteResult = MserviceCenterDBTools.execute(
                    MserviceCenterDBTools.getDataSource(DBCongfigTypeEnum.DBREGISTRY, null), DELETE_SERVICE_SQL, params);
            if (!deleteResult) {
                throw new KDException(BosErrorCode.bOS, new Object[] {buildErrorMsg(registyInfo, null)});
            } else {
                // The cache is cleared only after execute reports success, so a later
                // saveRegistyInfo for the same service inserts again.
                RegistryCacheHelper.clearService(registyInfo.getServiceKey(), registyInfo.getInstanceId(),
                        registyInfo.getClusterName(), registyInfo.categoryPath);
            }
        } catch (SQLException e) {
            throw new KDException(BosErrorCode.bOS, buildErrorMsg(registyInfo, null), e);
        }

    }

    /**
     * 保存服务实例信息
     * 
     * @param instanceId
     * @param clusterName
     * @return 新实例的ID，保存失败时为0
     * @throws SQLException
     */
    public static Long insertLivingInStance(String instanceId, String clusterName) throws SQLException {
        // The FID is generated before the insert so it can be returned. The three time columns are
        // filled by the database NOW(), not by the caller's clock.
        long id = ID.genLongId();
        boolean resutl = MserviceCenterDBTools.execute(
                MserviceCenterDBTools.getDataSource(DBCongfigTypeEnum.DBREGISTRY, null), SAVE_LIVINGINSTANCE_SQL,
                new Object[] {id, instanceId, clusterName});
        if (resutl) {
            return id;
        }
        return 0L;
    }

    /**
     * 根据instanceId查询实例信息
     * 
     * @param instanceId
     * @param clusterName
     * @return 实例ID，不存在时为null
     */
    public static Long queryInstanceId(String instanceId, String clusterName) {
        // Only the first matching row is read. Any exception, including one from the handler, is
        // wrapped in a KDException, so callers never see a checked SQLException.
        try {
            Long id = MserviceCenterDBTools.query(
                    MserviceCenterDBTools.getDataSource(DBCongfigTypeEnum.DBREGISTRY, null), QUERY_LIVINGINSTANCE_SQL,
                    new Object[] {instanceId, clusterName}, new ResultHandler() {
                        @Override
                        protected Long doHandle(ResultSet resultSet) throws SQLException {
                            Long tempId = null;
                            if (resultSet.next()) {
                                tempId = resultSet.getLong(1);
                            }
                            return tempId;
                        }
                    });
            return id;
        } catch (Exception e) {
            throw new KDException(BosErrorCode.bOS, "queryInstanceId error", e);
        }

    }

    /**
     * The caller's handler decides the result type T. This method only binds the cluster name and
     * wraps failures in a KDException.
     */
    public static <T> T queryAllInstance(String clusterName, ResultHandler handler) {
        try {
            return MserviceCenterDBTools.query(
                    MserviceCenterDBTools.getDataSource(DBCongfigTypeEnum.DBREGISTRY, null),

                    QUERY_ALLLIVINGINSTANCE_SQL, new Object[] {clusterName}, handler);
        } catch (Exception e) {
            throw new KDException(BosErrorCode.bOS, "queryAllInstance error", e);
        }

    }

    /**
     * 更新心跳信息
     * 
     * @param id
     */
    public static boolean updateLastActiveTime(Long id) {
        // NOW() makes the heartbeat time come from the database clock, which is the same clock the
        // liveness threshold in queryServiceByServiceKey is compared against.
        try {
            return MserviceCenterDBTools.execute(
                    MserviceCenterDBTools.getDataSource(DBCongfigTypeEnum.DBREGISTRY, null), UPDATE_LIVINGINSTANCE_SQL,
                    new Object[] {id});
        } catch (Throwable e) {
            throw new KDException(BosErrorCode.bOS, "updateLastActiveTime error", e);
        }
    }

    /**
     * 删除僵尸实例信息
     * 
     * @param ids
     */
    public static boolean deleteLivingInstance(Collection<Long> ids) {

        // A null or empty collection yields no statement, and the method reports true without
        // touching the database.
        Tuple<String, Object[]> tuple = buildDeleteLivingInstanceSqlAndParams(ids);
        if (tuple == null) {
            return true;
        }

        try {
            return MserviceCenterDBTools.execute(
                    MserviceCenterDBTools.getDataSource(DBCongfigTypeEnum.DBREGISTRY, null), tuple.item1, tuple.item2);
        } catch (Throwable e) {
            throw new KDException(BosErrorCode.bOS, "updateLastActiveTime error", e);
        }

    }

    /**
     * Deletes service rows whose instance id is in the collection and whose cluster matches. Empty
     * or null input returns true with no database call.
     */
    public static boolean deleteRegistryInfo(Collection<String> instanceIds, String clusterName) {

        Tuple<String, Object[]> tuple = buildDeleteRegistrySqlAndParams(instanceIds, clusterName);
        if (tuple == null) {
            return true;
        }

        try {
            return MserviceCenterDBTools.execute(
                    MserviceCenterDBTools.getDataSource(DBCongfigTypeEnum.DBREGISTRY, null), tuple.item1, tuple.item2);
        } catch (Throwable e) {
            throw new KDException(BosErrorCode.bOS, "updateLastActiveTime error", e);
        }
    }

    public static boolean deleteRegistryAndLivingInstance(Collection<String> instanceIds, Collection<Long> ids,
            String clusterName) {
        // Only an empty or null instance id collection short-circuits here, so in that case the
        // living-instance ids are not deleted either.
        Tuple<String, Object[]> deleteServiceTuple = buildDeleteRegistrySqlAndParams(instanceIds, clusterName);
        if (deleteServiceTuple == null) {
            return true;
        }

        Tuple<String, Object[]> deleteLivingInstanceTuple = buildDeleteLivingInstanceSqlAndParams(ids);

        // Both statements are passed together to executeMultiSql in this order: service rows
        // first, then living-instance rows.
        List<Tuple<String, Object[]>> sqlAndParamList = new ArrayList<>(2);
        sqlAndParamList.add(deleteServiceTuple);
        sqlAndParamList.add(deleteLivingInstanceTuple);

        try {
            return MserviceCenterDBTools.executeMultiSql(
                    MserviceCenterDBTools.getDataSource(DBCongfigTypeEnum.DBREGISTRY, null), sqlAndParamList);
        } catch (Throwable e) {
            throw new KDException(BosErrorCode.bOS, "deleteRegistryAndLivingInstance error", e);
        }

    }

    /**
     * 根据服务键查询服务信息
     * 
     * 
     * @param serviceKey 服务键
     * @return 服务信息列表
     */
    public static List<RegistrationInfo> queryServiceByServiceKey(final String serviceKey, String clusterName) {

        // Fetches through the join, so services whose instance has no living-instance row never
        // appear. The handler then filters the rows and removes duplicates.
        Map<String, RegistrationInfo> registrationInfoList = queryRegistryInfoByServiceKey(serviceKey, clusterName,
                new ResultHandler() {
                    @Override
                    protected Map<String, RegistrationInfo> doHandle(ResultSet resultSet) throws SQLException {

                        Map<String, Date> dateMap = new HashMap<>();
                        Map<String, RegistrationInfo> tempRegistrationInfoList = new HashMap<>(8);
                        // The threshold is now minus INSTANCE_STATUS_PERIOD times LIVING_PERIODS
                        // seconds. For example, values of 10 and 3 would give a cutoff 30 seconds
                        // ago, and any heartbeat at or before that cutoff is ignored.
                        Date latesActiveThreholdDate = DateUtils.plusSecondsWithDate(new Date(),
                                -MserviceCenterConstants.INSTANCE_STATUS_PERIOD.intValue()
                                        * MserviceCenterConstants.LIVING_PERIODS.intValue());
                        while (resultSet.next()) {
                            String serviceKey = resultSet.getString("FSERVICEIDENTITY");
                            String instanceId = resultSet.getString("FINSTANCEID");
                            Timestamp activeTime = resultSet.getTimestamp("FLASTACTIVETIME");
                            String categroyPath = resultSet.getString("FCATEGORYPATH");
                            String fullUrl = resultSet.getString("FFULLURL");

                            // Rows are grouped per service and instance. If rows for the same key
                            // have heartbeats t1 < t2, the t2 row replaces the entry whatever
                            // order they arrive in, because dateMap keeps the newest time seen for
                            // that key.
                            String key = serviceKey + "#" + instanceId;

                            Date date = dateMap.get(key);
                            if (activeTime.after(latesActiveThreholdDate)
                                    && ((date == null || activeTime.compareTo(date) > 0))
                                    && !fullUrl.startsWith("consumer://")) {
                                dateMap.put(key, activeTime);

                                // Only the URL, service key, instance id, heartbeat time and
                                // category path are filled in. The heartbeat time is stored as the
                                // update time that the sort below reads.
                                RegistrationInfo registrationInfo = new RegistrationInfo(null);
                                registrationInfo.fullUrl = fullUrl;
                                registrationInfo.setServiceKey(serviceKey);
                                registrationInfo.setInstanceId(instanceId);
                                registrationInfo.setUpdateTime(activeTime);
                                registrationInfo.categoryPath = categroyPath;

                                tempRegistrationInfoList.put(key, registrationInfo);
                            }
                        }
                        return tempRegistrationInfoList;
                    }
                });

        // Results are ordered by ascending last heartbeat, so the instance with the oldest
        // still-valid heartbeat comes first.
        List<RegistrationInfo> registrationInfos = new ArrayList<>(registrationInfoList.values());
        registrationInfos.sort(new Comparator<RegistrationInfo>() {
            @Override
            public int compare(RegistrationInfo o1, RegistrationInfo o2) {

                return o1.getUpdateTime().compareTo(o2.getUpdateTime());
            }
        });
        return registrationInfos;
    }

    public static List<RegistrationInfo> queryRegistryInfoByInstanceId(List<String> instanceIds, String clusterName) {

        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append(QUERY_REGISTRY_INFO_SQL);
        Object[] param;
        // Builds one placeholder per instance id and binds the cluster name last. For example, ids
        // [a, b] give "where finstanceid in (?,?) and fclusterName =? " with params [a, b,
        // cluster].
        if (instanceIds != null && instanceIds.size() > 0) {
            param = new Object[instanceIds.size() + 1];

            sqlBuilder.append(" where ").append("finstanceid in (");
            for (int i = 0; i < instanceIds.size(); i++) {
                sqlBuilder.append("?");
                if (i != instanceIds.size() - 1) {
                    sqlBuilder.append(",");
                } else {
                    sqlBuilder.append(")");
                }
                param[i] = instanceIds.get(i);
            }

            sqlBuilder.append(" and fclusterName =? ");

            param[param.length - 1] = clusterName;

        } else {
            // With no instance ids, every service row of the cluster is returned.
            param = new Object[] {clusterName};
            sqlBuilder.append(" where ").append("fclusterName =? ");
        }

        try {
            List<RegistrationInfo> registyInfos = MserviceCenterDBTools.query(
                    MserviceCenterDBTools.getDataSource(DBCongfigTypeEnum.DBREGISTRY, null), sqlBuilder.toString(),
                    param, new ResultHandler() {
                        @Override
                        protected List<RegistrationInfo> doHandle(ResultSet resultSet) throws SQLException {
                            List<RegistrationInfo> tempeRegistyInfos = new ArrayList<>(8);
                            while (resultSet.next()) {
                                RegistrationInfo registyInfo = new RegistrationInfo(null);
                                registyInfo.setServiceKey(resultSet.getString("FSERVICEIDENTITY"));
                                registyInfo.fullUrl = resultSet.getString("FFULLURL");
                                registyInfo.setInstanceId(resultSet.getString("FINSTANCEID"));
                                Timestamp fupdatetime = resultSet.getTimestamp("FUPDATETIME");
                                // A null FUPDATETIME stays null; otherwise the value is copied
                                // into a plain Date.
                                registyInfo.setUpdateTime(fupdatetime == null ? null : new Date(fupdatetime.getTime()));
                                registyInfo.setClusterName(resultSet.getString("FCLUSTERNAME"));
                                tempeRegistyInfos.add(registyInfo);
                            }
                            return tempeRegistyInfos;
                        }
                    });
            return registyInfos;
        } catch (Throwable e) {
            throw new KDException(BosErrorCode.bOS, "queryServiceKey error", e);
        }

    }

    private static Tuple<String, Object[]> buildDeleteRegistrySqlAndParams(Collection<String> instanceIds,
            String clusterName) {

        // Returning null instead of an empty IN list tells callers there is nothing to delete.
        if (instanceIds == null || instanceIds.size() == 0) {
            return null;
        }

        StringBuilder sqlBuilder = new StringBuilder();
        Object[] params = new Object[instanceIds.size() + 1];
        // The collection is copied into a list because Collection has no indexed access. Params
        // therefore follow the collection's iteration order, and the last slot holds the cluster
        // name.
        List<String> instanceIdsList = new ArrayList<>(instanceIds);

        sqlBuilder.append(DELETE_SERVICE_SQL_PREFIX).append(" where ").append("finstanceid in (");
        for (int i = 0; i < instanceIds.size(); i++) {
            sqlBuilder.append("?");
            if (i != instanceIds.size() - 1) {
                sqlBuilder.append(",");
            } else {
                sqlBuilder.append(")");
            }
            params[i] = instanceIdsList.get(i);
        }

        params[params.length - 1] = clusterName;

        sqlBuilder.append("and fclustername = ?");

        return Tuple.create(sqlBuilder.toString(), params);
    }

    /**
     * Produces one placeholder per id. The parameters are the ids themselves, converted to an
     * array in the collection's iteration order, with no cluster filter.
     */
    private static Tuple<String, Object[]> buildDeleteLivingInstanceSqlAndParams(Collection<Long> ids) {
        if (ids == null || ids.size() == 0) {
            return null;
        }

        StringBuilder sqlBuilder = new StringBuilder();

        sqlBuilder.append(DELETE_LIVINGINSTANCE_SQL).append(" where ").append("fid in (");
        for (int i = 0; i < ids.size(); i++) {
            sqlBuilder.append("?");
            if (i != ids.size() - 1) {
                sqlBuilder.append(",");
            } else {
                sqlBuilder.append(")");
            }
        }
        return Tuple.create(sqlBuilder.toString(), ids.toArray(new Long[ids.size()]));
    }

    /**
     * Binds service key and cluster name to QUERY_SERVICE_SQL and lets the handler shape the
     * result. Failures are wrapped together with the service key for diagnosis.
     */
    private static <T> T queryRegistryInfoByServiceKey(String serviceKey, String clusterName,
            ResultHandler resultHandler) {

        Object[] params = new Object[2];
        params[0] = serviceKey;
        params[1] = clusterName;
        try {
            return MserviceCenterDBTools.query(
                    MserviceCenterDBTools.getDataSource(DBCongfigTypeEnum.DBREGISTRY, null), QUERY_SERVICE_SQL, params,
                    resultHandler);
        } catch (Throwable e) {
            throw new KDException(BosErrorCode.bOS, "queryRegistryInfoByServiceKey error,serviceKey:" + serviceKey, e);
        }
    }

    /**
     * A null id prints as empty text. Every caller in this class passes null, so the id slot of
     * the message is always empty here.
     */
    private static String buildErrorMsg(RegistrationInfo registyInfo, Long id) {
        StringBuilder errorBuilder = new StringBuilder("Operate registyInfo error:[id:");
        errorBuilder.append(id == null ? "" : id).append(",serviceKey:").append(registyInfo.getServiceKey())
                .append(",servicePath:").append(registyInfo.getServicePath()).append(",fullUrl:")
                .append(registyInfo.fullUrl).append(",address:").append(registyInfo.getAddress())
                .append(",instanceId:").append(registyInfo.getInstanceId()).append("]");
        return errorBuilder.toString();
    }

}
