/*
 * Stand-in for the host platform's ParameterSetter: binds one statement parameter (1-based) by its
 * Java type.
 */
package kd.bos.xdb;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

public class ParameterSetter {

    public static void set(PreparedStatement statement, Object value, int index) throws SQLException {
        if (value == null) {
            statement.setNull(index, Types.NULL);
        } else if (value instanceof String) {
            statement.setString(index, (String) value);
        } else if (value instanceof Long) {
            statement.setLong(index, (Long) value);
        } else if (value instanceof Timestamp) {
            statement.setTimestamp(index, (Timestamp) value);
        } else if (value instanceof Date) {
            statement.setTimestamp(index, new Timestamp(((Date) value).getTime()));
        } else {
            statement.setObject(index, value);
        }
    }
}
