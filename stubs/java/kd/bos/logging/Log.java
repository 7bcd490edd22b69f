/*
 * Stand-in for the host platform's logger interface.
 */
package kd.bos.logging;

public interface Log {

    void info(String message);

    void error(String message, Throwable error);

    void debug(String format, Object... args);
}
