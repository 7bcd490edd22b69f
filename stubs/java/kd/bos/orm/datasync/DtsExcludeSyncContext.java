/*
 * Stand-in for the host platform's DtsExcludeSyncContext, which keeps the statements run inside
 * it out of the host's data synchronisation. There is no data synchronisation here, so it only
 * opens and closes.
 */
package kd.bos.orm.datasync;

public class DtsExcludeSyncContext implements AutoCloseable {

    public static DtsExcludeSyncContext create() {
        return new DtsExcludeSyncContext();
    }

    @Override
    public void close() {
    }
}
