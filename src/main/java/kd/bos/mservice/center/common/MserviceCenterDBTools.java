/*
 * JDBC helpers that run a single statement, one batched statement, a list of batched statements or
 * a list of single statements, each inside a DtsExcludeSyncContext. Every call takes a fresh
 * connection from the given DataSource and releases it and its statements through close in a
 * finally block. The multi-statement variants turn off auto-commit, then commit or roll back as a
 * whole according to the update counts. getDataSource caches one DataSource per type-and-URL key:
 * initDataSouce lets one thread build it under a per-key AtomicBoolean while other threads poll
 * for up to two seconds.
 */
package kd.bos.mservice.center.common;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

import javax.sql.DataSource;

import kd.bos.config.client.util.ConfigUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.datasync.DtsExcludeSyncContext;
import kd.bos.xdb.ParameterSetter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MserviceCenterDBTools {

    /**
     * Keyed by getKey, filled only through initDataSouce; the shown code never removes an entry,
     * so a DataSource is built once per key for the life of the class.
     */
    private static Map<String,DataSource> dataSources = new ConcurrentHashMap<>(2);

    /**
     * One flag per key, set by the thread that builds the DataSource and cleared again if building
     * fails.
     */
    private static Map<String,AtomicBoolean> initFlags = new ConcurrentHashMap<>(2);

    private static final Logger logger = LoggerFactory.getLogger(MserviceCenterDBTools.class);

    /**
     * Runs one statement with the connection's own auto-commit setting; parameters must be
     * non-null because its length is read without a check, and binding is 1-based.
     */
    public static boolean execute(DataSource dataSource, String sql, Object[] parameters)
            throws SQLException {
        PreparedStatement preparedStatement = null;
        Connection connection = null;
        try (DtsExcludeSyncContext context = DtsExcludeSyncContext.create()){
            connection = dataSource.getConnection();
            preparedStatement = connection.prepareStatement(sql);
            for (int i = 0; i < parameters.length; i++) {
                ParameterSetter.set(preparedStatement, parameters[i], i + 1);
            }
            preparedStatement.execute();
            // getUpdateCount is -1 when the statement produced a result set, so a query returns
            // false here; an update that touches no rows also returns false.
            return preparedStatement.getUpdateCount() > 0;
        }finally{
            close(connection,new PreparedStatement[]{preparedStatement});
        }
    }

    /**
     * All parameter rows go into one batch on a single transaction, which is committed only when
     * at least one entry affected rows.
     */
    public static boolean executeBatch(DataSource dataSource, String sql,List<Object[]> params)
            throws SQLException {
        if(sql == null || sql.length() == 0) throw new KDException(BosErrorCode.bOS,new Object[]{"sql error!"});
        PreparedStatement preparedStatement = null;
        Connection connection = null;
        try (DtsExcludeSyncContext context = DtsExcludeSyncContext.create()){
            connection = dataSource.getConnection();
            connection.setAutoCommit(false);
            preparedStatement = connection.prepareStatement(sql);
            for(int i=0;i<params.size();i++) {
                Object[] parameters = params.get(i);
                for (int j = 0; j < parameters.length; j++) {
                    ParameterSetter.set(preparedStatement, parameters[j], j + 1);
                }
                preparedStatement.addBatch();
            }
            int[] results = preparedStatement.executeBatch();
            boolean result = false;
            // Example: batch counts [0, 1, 0] commit and return true, while [0, 0] roll back and
            // return false; a driver that reports SUCCESS_NO_INFO (-2) for every entry also ends
            // in a rollback.
            for(int unit:results){
                if(unit > 0){
                    result = true;
                    break;
                }
            }
            if(result){
                connection.commit();
            }else{
                connection.rollback();
            }
            return result;
        }catch(Throwable e){
            if(connection != null) connection.rollback();
            // Every failure, including SQLException, leaves as a KDException after the rollback
            // attempt.
            throw new KDException(BosErrorCode.bOS,"executeMultiSql error",e);
        }finally{
            close(connection,new PreparedStatement[]{preparedStatement});
        }
    }

    /**
     * Each tuple holds one SQL text and its parameter rows; the statements are batched and
     * executed in list order on one connection, so all of them commit or roll back together. An
     * empty or null list returns true without opening a connection.
     */
    public static boolean executeMultiSqlBatch(DataSource dataSource, List<Tuple<String, List<Object[]>>> sqlAndParameters)
            throws SQLException {
        if (sqlAndParameters==null || sqlAndParameters.size() == 0) {
            return true;
        }
        PreparedStatement[] preparedStatements = null;
        Connection connection = null;
        try (DtsExcludeSyncContext context = DtsExcludeSyncContext.create()){
            connection = dataSource.getConnection();
            int[] results = new int[sqlAndParameters.size()];
            connection.setAutoCommit(false);
            preparedStatements = new PreparedStatement[sqlAndParameters.size()];
            Tuple<String, List<Object[]>> sqlAndParameter;
            for (int i = 0; i < sqlAndParameters.size(); i++) {
                sqlAndParameter = sqlAndParameters.get(i);
                preparedStatements[i] = connection.prepareStatement(sqlAndParameter.item1);
                List<Object[]> params = sqlAndParameter.item2;
                // A tuple with a null or empty row list adds no batch entries.
                if(params != null && params.size() > 0){
                    Object[] parameters;
                    for(int j=0;j<params.size();j++){
                        parameters = params.get(j);
                        if(parameters != null && parameters.length >0){
                            for(int k=0;k<parameters.length;k++){
                                ParameterSetter.set(preparedStatements[i], parameters[k], k + 1);
                            }
                        }
                        preparedStatements[i].addBatch();
                    }
                }
                int[] result = preparedStatements[i].executeBatch();
                int success = 0;
                for(int unit:result){
                    // Only entries that report exactly one affected row are counted, so a row that
                    // changes two records, or a driver result of -2, counts as a miss.
                    if(unit == 1) success++;
                }
                results[i] = success;
            }
            boolean allSuccess = true;
            List<Object[]> params;
            for(int i=0;i<results.length;i++){
                params = sqlAndParameters.get(i).item2;
                if(params != null && params.size()>0){
                    // Every parameter row must affect exactly one record: three rows with counts
                    // [1, 1, 0] give 2, which is not 3, so the whole transaction rolls back and
                    // false is returned.
                    if(params.size() != results[i]){
                        allSuccess = false;
                        break;
                    }
                }else{
                    if(results[i] < 0){
                        allSuccess = false;
                        break;
                    }
                }
            }
            if(allSuccess){
                connection.commit();
            }else{
                connection.rollback();
            }
            return allSuccess;
        }catch(Throwable e){
            if(connection != null) connection.rollback();
            throw new KDException(BosErrorCode.bOS,"executeMultiSql error",e);
        }finally{
            close(connection,preparedStatements);
        }
    }


    /**
     * Runs each SQL once with executeUpdate, in list order and in one transaction; the table setup
     * code relies on this to run its scripts.
     */
    public static boolean executeMultiSql(DataSource dataSource,List<Tuple<String, Object[]>> sqlAndParameters)
            throws SQLException {
        if(sqlAndParameters==null || sqlAndParameters.size() == 0) return true;
        PreparedStatement[] preparedStatements = null;
        Connection connection = null;
        try (DtsExcludeSyncContext context = DtsExcludeSyncContext.create()){
            int[] results = new int[sqlAndParameters.size()];
            connection = dataSource.getConnection();
            connection.setAutoCommit(false);
            preparedStatements = new PreparedStatement[sqlAndParameters.size()];
            Tuple<String, Object[]> sqlAndParameter;
            for(int i=0;i<sqlAndParameters.size();i++) {
                sqlAndParameter = sqlAndParameters.get(i);
                preparedStatements[i] = connection.prepareStatement(sqlAndParameter.item1);
                Object[] parameters = sqlAndParameter.item2;
                if (parameters != null && parameters.length > 0) {
                    for (int j = 0; j < parameters.length; j++) {
                        ParameterSetter.set(preparedStatements[i], parameters[j], j + 1);
                    }
                }
                preparedStatements[i].executeUpdate();
                // executeUpdate reports 0 for statements such as DDL that return nothing, so those
                // count as success; a negative count marks a failure.
                results[i] = preparedStatements[i].getUpdateCount();
            }
            boolean allSuccess = true;
            // Example: counts [1, 0, 3] commit; any negative count rolls back every statement and
            // returns false.
            for(int unit:results){
                if(unit < 0){
                    allSuccess = false;
                    break;
                }
            }
            if(allSuccess){
                connection.commit();
            }else{
                connection.rollback();
            }
            return allSuccess;
        }catch(Throwable e){
            if(connection != null) connection.rollback();
            throw new KDException(BosErrorCode.bOS,"executeMultiSql error",e);
        }finally{
            close(connection,preparedStatements);
        }
    }

    /**
     * The handler receives the result set, the connection and the statement, and closes them;
     * when the query fails before that, they are closed here. The unchecked cast means a
     * mismatched T shows up as a ClassCastException at the caller.
     */
    public static <T> T query(DataSource dataSource, String sql, Object[] parameters,ResultHandler handler)throws Exception{
        if(handler == null) throw new KDException(BosErrorCode.bOS,new Object[]{"ResultHandler must be not null!!!"});
        try (DtsExcludeSyncContext context = DtsExcludeSyncContext.create()){
            Connection connection = dataSource.getConnection();
            PreparedStatement preparedStatement = null;
            ResultSet resultSet;
            try {
                preparedStatement = connection.prepareStatement(sql);
                if(parameters != null && parameters.length>0) {
                    for (int i = 0; i < parameters.length; i++) {
                        ParameterSetter.set(preparedStatement, parameters[i], i + 1);
                    }
                }
                resultSet = preparedStatement.executeQuery();
            } catch (Throwable e) {
                // Resources are closed here only when preparing or executing fails; on success
                // they belong to the handler.
                close(connection, new PreparedStatement[]{preparedStatement});
                throw e;
            }
            // The DtsExcludeSyncContext closes after the handler returns, so the handler's work
            // also runs inside it.
            return (T)handler.handle(resultSet,connection,preparedStatement);
        }
    }

    /**
     * Closes the statements first and the connection last; null entries are skipped because an
     * array may be only partly filled when preparation fails midway. Close errors are swallowed so
     * that they never replace the caller's result or exception.
     */
    private static void close(Connection connection, PreparedStatement[] preparedStatements) {
        if (preparedStatements != null) {
            for (PreparedStatement preparedStatement: preparedStatements) {
                if (preparedStatement != null) {
                    try {
                        preparedStatement.close();
                    } catch (Throwable e) {
                        // safe to ignore
                    }
                }
            }
        }
        if (connection != null) {
            try {
                connection.close();
            } catch (Throwable e) {
                // safe to ignore
            }
        }
    }

    /**
     * Checks the cache first; on a miss, a client-type request builds from the config-center API
     * when the configured URL type is "mc" in any case, and otherwise from a URL or property. The
     * result can still be null when another thread's build has not finished within the wait in
     * initDataSouce.
     */
    public static DataSource getDataSource(DBCongfigTypeEnum type,String url){
        String key = getKey(type,url);
        DataSource dataSource = dataSources.get(key);
        if(dataSource == null){
            boolean fromProperty = true;
            if(type == DBCongfigTypeEnum.DBCONFIG_CLIENT){
                String property = ConfigUtils.getConfigUrlType();
                if(property != null && "mc".equals(property.toLowerCase(Locale.ENGLISH))){
                    fromProperty = false;
                }
            }
            initDataSouce(type,fromProperty,url);
            dataSource = dataSources.get(key);
        }
        return dataSource;
    }

    /**
     * Only the thread that flips the flag from false to true builds the DataSource;
     * computeIfAbsent guards the map a second time. A server type always uses the URL; other types
     * use the URL when it is not blank, and otherwise the property named by the type's config key.
     */
    private static void initDataSouce(DBCongfigTypeEnum type,boolean fromProperty,String url){
        String key = getKey(type,url);
        AtomicBoolean initFlag = initFlags.computeIfAbsent(key,k -> new AtomicBoolean());
        if(initFlag.compareAndSet(false,true)) {
            try (DtsExcludeSyncContext context = DtsExcludeSyncContext.create()){
                dataSources.computeIfAbsent(key, k -> {
                    if (type == DBCongfigTypeEnum.DBCONFIG_SERVER) {
                        return DataSourceFactory.createDataSourceFromUrl(url);
                    } else {
                        if (fromProperty) {
                            if (url != null && url.trim().length() > 0) {
                                return DataSourceFactory.createDataSourceFromUrl(url);
                            }
                            return DataSourceFactory.createDataSourceFromProperty(type.getConfigKey());
                        } else {
                            return DataSourceFactory.createDataSourceFromMCAPI();
                        }
                    }
                });
            }catch(Throwable e){
                // Clearing the flag lets a later call try again instead of waiting on a build that
                // will never finish.
                initFlag.compareAndSet(true,false);
                logger.error("init dataSource error",e);
                if(e instanceof KDException){
                    throw (KDException)e;
                }else{
                    throw new KDException(BosErrorCode.bOS,new Object[]{e});
                }
            }
        }else{
            // another thread is initializing: wait up to 20 * 100ms for it
            int count = 0;
            // Polls every 100 ms (100 * 1000 * 1000 ns) for at most 20 rounds, about 2 s in all,
            // and leaves early once the key appears.
            while(!dataSources.containsKey(key) && count < 20){
                LockSupport.parkNanos(100*1000*1000L);
                count++;
            }
        }
    }

    /**
     * Joins the type's getType value and the URL with "_": type value T and URL U give "T_U", a
     * null type gives "_U", and a null URL gives just "T". If both are null, every such call
     * shares one empty key.
     */
    private static String getKey(DBCongfigTypeEnum type,String url){
        String key = "";
        if(type != null){
            key = type.getType();
        }
        if(url != null){
            key = key + "_" + url;
        }
        return key;
    }
}
