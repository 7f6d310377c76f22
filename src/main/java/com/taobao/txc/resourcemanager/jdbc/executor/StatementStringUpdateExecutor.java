/*
 * Runs Statement.executeUpdate(String) as a single stateless ISqlExecutor, with the SQL taken from
 * the first vararg.
 */
package com.taobao.txc.resourcemanager.jdbc.executor;

import com.taobao.txc.resourcemanager.jdbc.executor.api.ISqlExecutor;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Statement.executeUpdate(String).
 */
public class StatementStringUpdateExecutor implements ISqlExecutor<Integer> {
    private static final StatementStringUpdateExecutor instance = new StatementStringUpdateExecutor();

    public static StatementStringUpdateExecutor getInstance() {
        return instance;
    }

    @Override
    public Integer execute(Statement target, Object... args) throws SQLException {
        // args[0] must be the SQL String; extra args are ignored.
        return target.executeUpdate((String) args[0]);
    }

    @Override
    public Integer mockExecute(int value) {
        // Returns value unchanged as the update count.
        return value;
    }
}
