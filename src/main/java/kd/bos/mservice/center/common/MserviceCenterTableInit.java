/*
 * Creates the registry and config tables by reading SQL scripts from the classpath and running
 * their statements in one transaction through MserviceCenterDBTools.executeMultiSql, on the
 * DataSource for the given type and URL. initTable wraps every failure in a KDException, and the
 * public methods reset their flag before passing it on.
 */
package kd.bos.mservice.center.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.datasync.DtsExcludeSyncContext;

/**
 * Each flag lets an initialisation succeed at most once per class load; a failure resets the flag
 * so that a later call retries. A concurrent call waits for the one running.
 */
public class MserviceCenterTableInit {

    private static AtomicBoolean initDBRegistrySuccess = new AtomicBoolean();

    private static AtomicBoolean initDBConfigSuccess = new AtomicBoolean();

    /**
     * The two scripts run in order as separate transactions; if the second fails, a retry runs the
     * first script again as well.
     */
    public static synchronized void initDBRegistryTable(){
        if(initDBRegistrySuccess.compareAndSet(false,true)) {
            try {
                initTable(DBCongfigTypeEnum.DBREGISTRY, "sql/t_cbs_rc_service.sql", null);
                initTable(DBCongfigTypeEnum.DBREGISTRY, "sql/t_cbs_livinginstance.sql", null);
            }catch(Exception e){
                initDBRegistrySuccess.compareAndSet(true,false);
                throw e;
            }
        }
    }

    /**
     * The flag is shared across all URLs and types, so once one call succeeds, later calls with a
     * different URL or type do nothing.
     */
    public static synchronized void initDBConfigTable(String url,DBCongfigTypeEnum congfigType){
        if(initDBConfigSuccess.compareAndSet(false,true)) {
            try {
                initTable(congfigType, "sql/t_cbs_cc_config.sql", url);
            }catch(Exception e){
                initDBConfigSuccess.compareAndSet(true,false);
                throw e;
            }
        }
    }

    private static void initTable(DBCongfigTypeEnum type,String sqlFileName,String url){
        try (DtsExcludeSyncContext context  = DtsExcludeSyncContext.create()){
            createTable(type,sqlFileName,url);
        }catch(Exception e){
            throw new KDException(BosErrorCode.bOS,"initTable error",e);
        }
    }

    private static void createTable(DBCongfigTypeEnum type,String sqlFileName,String url) throws IOException, SQLException {
        // getResourceAsStream returns null for a missing script, and the InputStreamReader
        // constructor then throws NullPointerException, which initTable wraps.
        try (InputStream inputStream = MserviceCenterTableInit.class.getClassLoader().getResourceAsStream(sqlFileName);
             BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if(line.length() == 0){
                    continue;
                }
                // Trimmed lines are joined with no separator, so a line break inside a statement
                // must fall where the tokens need no space between them.
                sb.append(line);
            }
            // Statements are split on every ";": "A;B;" gives ["A", "B"] because split drops
            // trailing empty strings, and a ";" inside a literal would split as well.
            List<String> sqls = Arrays.asList(sb.toString().split(";"));
            // split always returns at least one element, so the initial capacity is never
            // negative.
            List<Tuple<String,Object[]>> sqlAndParams = new ArrayList<>(sqls.size()-1);
            for(String sql:sqls){
                if(sql == null || sql.trim().length()==0 || sql.equals("\n")) {
                    continue;
                }
                // A null parameter array makes executeMultiSql skip binding.
                sqlAndParams.add(Tuple.create(sql,null));
            }
            boolean result = MserviceCenterDBTools.executeMultiSql(MserviceCenterDBTools.getDataSource(type,url),sqlAndParams);
            // executeMultiSql returns false only when some update count was negative, after it has
            // already rolled back.
            if(!result){
                throw new KDException(BosErrorCode.bOS,new Object[]{"create table error"});
            }
        }
    }
}
