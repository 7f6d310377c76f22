/*
 * Runs Statement.executeQuery(String) as a single stateless ISqlExecutor, taking the SQL from the
 * first vararg.
 */
package com.taobao.txc.resourcemanager.jdbc.executor;

import com.taobao.txc.resourcemanager.jdbc.executor.api.ISqlExecutor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Statement.executeQuery(String).
 */
public class StatementQueryExecutor implements ISqlExecutor<ResultSet> {
    private static final StatementQueryExecutor instance = new StatementQueryExecutor();

    public static StatementQueryExecutor getInstance() {
        return instance;
    }

    @Override
    public ResultSet execute(Statement target, Object... args) throws SQLException {
        // args[0] must be the SQL String; empty args throw ArrayIndexOutOfBoundsException, and any
        // other type throws ClassCastException.
        return target.executeQuery((String) args[0]);
    }

    @Override
    public ResultSet mockExecute(int value) {
        // Always null.
        return null;
    }
}
