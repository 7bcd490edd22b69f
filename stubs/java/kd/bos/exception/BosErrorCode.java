/*
 * Stand-in for the host platform's error codes: the ones this library throws.
 */
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode bOS = new ErrorCode("bos", "{0}");
    public static final ErrorCode dataSource = new ErrorCode("bos.dataSource", "datasource error: {0}");
    public static final ErrorCode systemError = new ErrorCode("bos.systemError", "system error: {0}");
    public static final ErrorCode configZookeepConfig = new ErrorCode("bos.configZookeepConfig", "zookeeper config error: {0}");
}
