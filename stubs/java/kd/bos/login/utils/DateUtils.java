/*
 * Stand-in for the host platform's DateUtils: the date arithmetic this library calls.
 */
package kd.bos.login.utils;

import java.util.Date;

public class DateUtils {

    public static Date plusSecondsWithDate(Date date, int seconds) {
        return new Date(date.getTime() + seconds * 1000L);
    }
}
