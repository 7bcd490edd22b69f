/*
 * Stand-in for the host platform's LogFactory, handing on to slf4j.
 */
package kd.bos.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        Logger logger = LoggerFactory.getLogger(type);
        return new Log() {
            @Override
            public void info(String message) {
                logger.info(message);
            }

            @Override
            public void error(String message, Throwable error) {
                logger.error(message, error);
            }

            @Override
            public void debug(String format, Object... args) {
                logger.debug(format, args);
            }
        };
    }
}
