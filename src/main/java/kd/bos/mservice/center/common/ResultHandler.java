/*
 * Subclasses supply only doHandle. handle has package access, so only code in this package drives
 * a handler.
 */
package kd.bos.mservice.center.common;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Turns the rows of one query into a result. MserviceCenterDBTools.query hands over the result
 * set with its statement and connection, and handle closes all three after doHandle.
 */
public abstract class ResultHandler {

    protected abstract Object doHandle(ResultSet resultSet) throws SQLException;

    Object handle(ResultSet resultSet, Connection connection, PreparedStatement statement) throws SQLException {
        // try-with-resources closes the result set, then the statement, then the connection. This
        // happens after doHandle returns or throws, so a failing handler still releases the
        // connection.
        try (Connection c = connection; PreparedStatement s = statement; ResultSet r = resultSet) {
            return doHandle(r);
        }
    }
}
