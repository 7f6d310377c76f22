/*
 * Runs PreparedStatement.executeUpdate() as a single stateless ISqlExecutor shared by every
 * caller.
 */
package com.taobao.txc.resourcemanager.jdbc.executor;

import com.taobao.txc.resourcemanager.jdbc.executor.api.ISqlExecutor;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * PreparedStatement.executeUpdate().
 */
public class PreparedStatementUpdateExecutor implements ISqlExecutor<Integer> {
    private static final PreparedStatementUpdateExecutor instance = new PreparedStatementUpdateExecutor();

    public static PreparedStatementUpdateExecutor getInstance() {
        return instance;
    }

    @Override
    public Integer execute(Statement target, Object... args) throws SQLException {
        // Parameters come from the statement itself, so args are ignored; the int count is boxed
        // to Integer.
        return ((PreparedStatement) target).executeUpdate();
    }

    @Override
    public Integer mockExecute(int value) {
        // Echoes value as the count, so mockExecute(0) gives 0 and mockExecute(3) gives 3.
        return value;
    }
}
