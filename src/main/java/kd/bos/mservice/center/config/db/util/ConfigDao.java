/*
 * Reads and writes config rows in T_CBS_CC_CONFIG, each identified by cluster, config app, key and
 * config type and carrying a status code and update time. Read methods add a WHERE condition to
 * one shared SELECT and map rows to ConfigPO through query. Writes are soft: saving updates
 * changed live rows and inserts new keys in one multi-statement batch, while deleting only marks
 * rows with the DELETED status, and deleteStatusOfDeletedConfig later removes rows that have
 * stayed marked longer than a configured time. Every call gets its data source from the type and
 * url given at construction, and failures reach callers as KDException.
 */
package kd.bos.mservice.center.config.db.util;

import com.alibaba.fastjson.JSON;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.login.utils.DateUtils;
import kd.bos.mservice.center.common.DBCongfigTypeEnum;
import kd.bos.mservice.center.common.MserviceCenterConstants;
import kd.bos.mservice.center.common.MserviceCenterDBTools;
import kd.bos.mservice.center.common.ResultHandler;
import kd.bos.mservice.center.common.Tuple;
import kd.bos.mservice.center.config.db.common.ConfigPO;
import kd.bos.mservice.center.config.db.common.ConfigStatusEnum;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigDao {

    private static final Logger logger = LoggerFactory.getLogger(ConfigDao.class);

    /**
     * Ends with "WHERE ", so every caller must append a condition; the String.format patterns put
     * it right after this text.
     */
    private static final String QUERY_CONFIG="SELECT FID,FCONFIGAPPNAME,FKEY,FVALUE,FSTATUS,FCLUSTERNAME,FCREATETIME,FUPDATETIME,FCONFIGTYPE FROM T_CBS_CC_CONFIG WHERE ";

    private static final String SAVE_CONFIG = "INSERT INTO T_CBS_CC_CONFIG(FID,FCONFIGAPPNAME,FKEY,FVALUE,FSTATUS,FCLUSTERNAME,FCREATETIME,FUPDATETIME,FCONFIGTYPE) " +
            "VALUES(?,?,?,?,?,?,now(),now(),?)";

    private static final String UPDATE_CONFIG = "UPDATE T_CBS_CC_CONFIG SET FSTATUS = ?,FUPDATETIME = ? ";

    private static final String DELETE_CONFIG = "DELETE FROM T_CBS_CC_CONFIG WHERE ";

    /**
     * Has no status filter, so an app whose rows are all marked deleted is still listed until
     * those rows are purged.
     */
    private static final String QUERY_CONFIGNAMES = "select distinct FCONFIGAPPNAME from T_CBS_CC_CONFIG where FCLUSTERNAME = ?";

    private String url;

    private DBCongfigTypeEnum type;

    public ConfigDao(DBCongfigTypeEnum type,String url){
        this.type  = type;
        this.url = url;
    }

    /**
     * 查询未删除的配置
     * @param clusterName
     * @param configAppName
     * @param configType
     * @return
     */
    public List<ConfigPO> queryNotDeletedConfig(String clusterName, String configAppName, String configType){
        // Status '0' rows are excluded, and the type filter keeps same-named keys of other config
        // types out.
        String sql = String.format("%s FCLUSTERNAME = ? and FCONFIGAPPNAME =? and FCONFIGTYPE = ? and FSTATUS !='0'",QUERY_CONFIG);
        return  query(sql,new Object[]{clusterName,configAppName,configType});
    }

    public List<ConfigPO> queryNotDeletedConfig(String clusterName, String configAppName){
        String sql = String.format("%s FCLUSTERNAME = ? and FCONFIGAPPNAME =? and FSTATUS !='0'",QUERY_CONFIG);
        return  query(sql,new Object[]{clusterName,configAppName});
    }

    /**
     * 查询cluster下所有配置名称
     * @param clusterName
     * @return
     */
    public List<String> queryConfigNames(String clusterName){
        try {
            // The handler collects one name per row; with no ORDER BY the order is whatever the
            // database returns.
            List<String> configNames = MserviceCenterDBTools.query(MserviceCenterDBTools.getDataSource(type,url), QUERY_CONFIGNAMES, new Object[]{clusterName},new ResultHandler(){
                @Override
                protected List<String> doHandle(ResultSet resultSet) throws SQLException {
                    List<String> tempConfigNames = new ArrayList<>(2);
                    while(resultSet.next()) {
                        tempConfigNames.add(resultSet.getString("FCONFIGAPPNAME"));
                    }
                    return tempConfigNames;
                }
            });
            return configNames;
        }catch (Exception e){
            // A KDException is rethrown unchanged and anything else is wrapped, so callers only
            // ever see KDException.
            if(e instanceof KDException){
                throw  (KDException)e;
            }
            throw  new KDException(BosErrorCode.bOS,"queryConfigNames error",e);
        }
    }

    /**
     * 从DB拉取应用的所有配置
     * @param clusterName
     * @param configAppName
     */
    public List<ConfigPO> queryAllConfigs(String clusterName, String configAppName){
        // Rows of every status are returned, sorted so that each key's rows come together with the
        // oldest update first.
        String sql = String.format("%s FCLUSTERNAME = ? and FCONFIGAPPNAME = ? order by FCLUSTERNAME ASC, FCONFIGAPPNAME ASC" +
                        ",FKEY ASC,FUPDATETIME ASC", QUERY_CONFIG);
        return query(sql,new Object[]{clusterName,configAppName});
    }

    /**
     * 查询集群下所有未删除的配置
     * @param clusterName
     * @return
     */
    public List<ConfigPO> queryAllConfigs(String clusterName){
        // Cluster-wide read of rows whose status is not '0', with no ordering.
        String sql = String.format("%s FCLUSTERNAME = ? and FSTATUS !='0'",QUERY_CONFIG);
        return  query(sql,new Object[]{clusterName});
    }

    /**
     * 批量保存或更新配置
     * @param properties
     */
    public void batchSaveOrUpdateConfig(String clusterName, String configAppName, Map<String,Object> properties,String configType){
        // A null or empty map returns at once, with no query and no exception.
        if(properties!=null&&properties.size()!=0){
            List<Tuple<String,List<Object[]>>> sqlAndParams = new ArrayList<>();
            // Live rows of this config type that match any of the given keys, one per key.
            Map<String,ConfigPO> existsKeys = existsKeys(properties.keySet(),clusterName,configAppName,configType);
            List<Object[]> updateParamList = new ArrayList<>(properties.size());
            Date updateDate = new Date();
            // The update statement is added whenever live rows were found, even if no value
            // changed and updateParamList ends up empty.
            if(existsKeys.size()>0){
                String sql = "UPDATE T_CBS_CC_CONFIG SET FSTATUS = ?,FUPDATETIME = ? ,FVALUE = ? where FID = ? ";
                Iterator<Map.Entry<String, ConfigPO>> iterator = existsKeys.entrySet().iterator();
                while(iterator.hasNext()){
                    Object[] params = new Object[4];
                    Map.Entry<String, ConfigPO> next = iterator.next();
                    String key = next.getKey();
                    ConfigPO value = next.getValue();
                    // Values are compared as strings; an unchanged key gets no update but is still
                    // dropped below, e.g. properties {a:1, b:2} with a live row a=1 updates
                    // nothing and inserts only b.
                    if(!properties.get(key).toString().equals(value.getValue().toString())){
                        params[0] = ConfigStatusEnum.UPDATE.getCode();
                        params[1] = updateDate;
                        params[2] = properties.get(key);
                        params[3] = value.getId();
                        updateParamList.add(params);
                    }
                    // This removes entries from the caller's map; after the loop it holds only
                    // keys with no live row of this type.
                    properties.remove(key);
                }
                Tuple<String,List<Object[]>> updateTupe = Tuple.create(sql,updateParamList);
                sqlAndParams.add(updateTupe);
            }
            List<Object[]> insertParamList= new ArrayList<>(properties.size());
            Iterator<Map.Entry<String, Object>> iterator = properties.entrySet().iterator();
            while(iterator.hasNext()){
                Map.Entry<String, Object> next = iterator.next();
                String key = next.getKey();
                Object value = next.getValue();
                Object[] params = new Object[7];
                // The primary key is generated here; creation and update times come from now() in
                // SAVE_CONFIG.
                params[0] = ID.genLongId();
                params[1] = configAppName;
                params[2] = key;
                params[3] = value;
                params[4] = ConfigStatusEnum.INSERT.getCode();
                params[5] = clusterName;
                params[6] = configType;
                insertParamList.add(params);
            }
            if(insertParamList.size()>0){
                Tuple<String,List<Object[]>> insertTuple = Tuple.create(SAVE_CONFIG,insertParamList);
                sqlAndParams.add(insertTuple);
            }
            try {
                // Update and insert statements go to the database in one call, and a false result
                // is turned into an exception.
                boolean result = MserviceCenterDBTools.executeMultiSqlBatch(MserviceCenterDBTools.getDataSource(type,url),sqlAndParams);
                if(!result){
                    throw new KDException(BosErrorCode.bOS,"batchSaveOrUpdateConfig fail");
                }
            }catch (Throwable e){
                // Non-KDException failures are logged with the keys left in properties, which by
                // now are only the keys that were to be inserted; every failure is then wrapped in
                // a new KDException.
                if(!(e instanceof KDException)){
                    logger.error(ConfigDao.class.getName()+".batchSaveOrUpdateConfig:"+ JSON.toJSONString(properties.keySet()));
                }
                throw new KDException(BosErrorCode.bOS,"batchSaveOrUpdateConfig error",e);
            }
        }
    }


    /**
     * 批量删除配置
     * @param keys
     */
    public void batchDeleteConfig(String clusterName,String configAppName,Set<String> keys,String configType){
        if(keys!=null&&keys.size()!=0){
            List<Object[]> paramsList = new ArrayList<>(keys.size());
            Date updateDate = new Date();
            // Soft delete: matching rows of any status get the DELETED code and a fresh update
            // time, which restarts their purge timer.
            String sql = "UPDATE T_CBS_CC_CONFIG SET FSTATUS = ?,FUPDATETIME = ?  where FCLUSTERNAME = ? AND FCONFIGAPPNAME = ? AND FKEY = ? AND FCONFIGTYPE = ?";
            for(String key:keys){
                Object[] params = new Object[6];
                params[0] = ConfigStatusEnum.DELETED.getCode();
                params[1] = updateDate;
                params[2] = clusterName;
                params[3] = configAppName;
                params[4] = key;
                params[5]  = configType;
                paramsList.add(params);
            }
            // executeBatch throws on an error, while a false result is only logged and the method
            // returns normally.
            boolean result = executeBatch(sql,paramsList);
            if(!result){
                logger.warn(ConfigDao.class.getName()+".batchDeleteConfig:" +
                        "delete properties:"+ JSON.toJSONString(paramsList));
            }
        }
    }

    /**
     * 定时删除标记为已删除的项
     */
    public boolean deleteStatusOfDeletedConfig(String clusterName){
        // The cutoff is now minus CONFIG_DELETE_TIME seconds; if that constant were 600, only rows
        // marked deleted more than ten minutes ago would match.
        Date deleteTime = DateUtils.plusSecondsWithDate(new Date(), -MserviceCenterConstants.CONFIG_DELETE_TIME.intValue());
        String sql = String.format("%s fclustername = ? and FUPDATETIME < ? and fstatus = ?",DELETE_CONFIG);
        Object[] params = new Object[3];
        params[0]  = clusterName;
        params[1] = deleteTime;
        params[2] = ConfigStatusEnum.DELETED.getCode();
        try {
            // Returns true whenever the statement runs without throwing, even if no row matched,
            // and UpdateConfigTask stops purging after its first true.
            MserviceCenterDBTools.execute(MserviceCenterDBTools.getDataSource(type,url),sql,params);
            return true;
        }catch (Throwable e){
            logger.error("deleteStatusOfDeletedConfig error",e);
            return false;
        }
    }


    /**
     * 批量执行sql
     * @param sql
     * @param paramsList
     * @return
     */
    private  boolean executeBatch(String sql,List<Object[]> paramsList){
        try {
            return MserviceCenterDBTools.executeBatch(MserviceCenterDBTools.getDataSource(type,url),sql,paramsList);
        }catch (Throwable e){
            // Only failures other than KDException are logged with their parameters, but every
            // failure is rethrown as a new KDException.
            if(!(e instanceof KDException)){
                logger.error(ConfigDao.class.getName()+".executeBatch:" + JSON.toJSONString(paramsList));
            }
            throw new KDException(BosErrorCode.bOS,"save/update/delete properties error",e);
        }
    }


    /**
     * 批量查询key是否存在
     * @param keys
     * @return ['KEY':[ConfigDTO]],ConfigDTO->{ID-主键;VALUE-最新的VALUE;UPDATETIME-最新更新时间;}
     */
    private Map<String,ConfigPO> existsKeys(Set<String> keys,String clusterName,String configAppName,String configType){
        if(keys!=null&&keys.size()!=0){
            // The IN list gets one placeholder per key, e.g. keys {x, y} give "FKEY in (?,?)" with
            // params [cluster, app, x, y]; the trailing comma is cut off before the closing
            // parenthesis.
            StringBuilder sqlBuilder = new StringBuilder(QUERY_CONFIG+" FCLUSTERNAME = ? and FCONFIGAPPNAME = ? and FSTATUS !='0' and FKEY in (");
            Object[] params = new Object[keys.size() + 2];
            params[0] = clusterName;
            params[1] = configAppName;
            int count = 2;
            for(String key:keys){
                sqlBuilder.append("?,");
                params[count] = key;
                count++;
            }
            String sql = sqlBuilder.substring(0,sqlBuilder.length()-1)+")";
            try {
                Map<String,ConfigPO> keyAndIds = MserviceCenterDBTools.query(MserviceCenterDBTools.getDataSource(type,url),sql,params,new ResultHandler() {
                    @Override
                    protected Map<String,ConfigPO> doHandle(ResultSet resultSet) throws SQLException {
                        Map<String,ConfigPO> tempKeyAndIds = new HashMap<>(8);
                        while (resultSet.next()) {
                            // A live row of the same key under another config type is not this key's row.
                            if (!configType.equals(resultSet.getString("FCONFIGTYPE"))) {
                                continue;
                            }
                            String key = resultSet.getString("FKEY");
                            String value = resultSet.getString("FVALUE");
                            Timestamp fupdatetime = resultSet.getTimestamp("FUPDATETIME");
                            // JDBC matches column labels without regard to case, so "fid" reads
                            // the FID column.
                            long id = resultSet.getLong("fid");
                            ConfigPO configDTO = new ConfigPO();
                            configDTO.setKey(key);
                            configDTO.setValue(value);
                            configDTO.setUpdateTime(fupdatetime);
                            configDTO.setId(id);
                            // If several live rows of the type share a key, the last row read wins.
                            tempKeyAndIds.put(key,configDTO);
                        }
                        return tempKeyAndIds;
                    }
                });
                return keyAndIds;
            }catch (Throwable e){
                throw new KDException(BosErrorCode.bOS,"call existsKeys error,appName:" + configAppName
                        + ",clusterName" + clusterName,e);
            }

        }
        // Returned only for null or empty keys; the map is immutable, and batchSaveOrUpdateConfig
        // only reads it.
        return Collections.EMPTY_MAP;
    }

    /**
     * query配置查询
     * @param sql
     * @param params
     * @return
     */
    private List<ConfigPO> query(String sql, Object[] params){
        try {
            List<ConfigPO> configs = MserviceCenterDBTools.query(MserviceCenterDBTools.getDataSource(type,url)
                    ,sql,params,new ResultHandler(){
                        @Override
                        protected List<ConfigPO> doHandle(ResultSet resultSet) throws SQLException {
                            List<ConfigPO> tempConfigs = new ArrayList<>(8);
                            while(resultSet.next()){
                                String key = resultSet.getString("FKEY");
                                String value = resultSet.getString("FVALUE");
                                Timestamp fupdatetime = resultSet.getTimestamp("FUPDATETIME");
                                String fstatus = resultSet.getString("FSTATUS");
                                String clusterName = resultSet.getString("FCLUSTERNAME");
                                String configAppName = resultSet.getString("FCONFIGAPPNAME");
                                String configType = resultSet.getString("FCONFIGTYPE");
                                // The update time is copied into a plain Date, and the status code
                                // is mapped through ConfigStatusEnum.valueOfCode.
                                ConfigPO configDTO = new ConfigPO(key,value,new Date(fupdatetime.getTime()) ,ConfigStatusEnum.valueOfCode(fstatus));
                                configDTO.setAppName(configAppName);
                                configDTO.setClusterName(clusterName);
                                configDTO.setConfigType(configType);
                                tempConfigs.add(configDTO);
                            }
                            return tempConfigs;
                        }
                    });
            return  configs;
        }catch (Throwable e){
            // The wrapped error carries the bound parameters as JSON so a failing query can be
            // traced.
            throw new KDException(BosErrorCode.bOS,"query error:"+ JSON.toJSONString(params),e);
        }
    }

}
