/*
 * Runs PreparedStatement.executeQuery() as a single stateless ISqlExecutor shared by all callers,
 * so parameters must already be set on the statement.
 */
package com.taobao.txc.resourcemanager.jdbc.executor;

import com.taobao.txc.resourcemanager.jdbc.executor.api.ISqlExecutor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * PreparedStatement.executeQuery().
 */
public class PreparedStatementQueryExecutor implements ISqlExecutor<ResultSet> {
    private static final PreparedStatementQueryExecutor instance = new PreparedStatementQueryExecutor();

    public static PreparedStatementQueryExecutor getInstance() {
        return instance;
    }

    @Override
    public ResultSet execute(Statement target, Object... args) throws SQLException {
        // The cast fails with ClassCastException for a plain Statement; args are never read.
        return ((PreparedStatement) target).executeQuery();
    }

    @Override
    public ResultSet mockExecute(int value) {
        // Always null, whatever value is passed.
        return null;
    }
}
