/*
 * Runs Statement.executeUpdate(String, int[]) as a single stateless ISqlExecutor, with the SQL and
 * the generated-key column indexes passed as varargs.
 */
package com.taobao.txc.resourcemanager.jdbc.executor;

import com.taobao.txc.resourcemanager.jdbc.executor.api.ISqlExecutor;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Statement.executeUpdate(String, int[] columnIndexes).
 */
public class StatementStringIntArrayUpdateExecutor implements ISqlExecutor<Integer> {
    private static final StatementStringIntArrayUpdateExecutor instance = new StatementStringIntArrayUpdateExecutor();

    public static StatementStringIntArrayUpdateExecutor getInstance() {
        return instance;
    }

    @Override
    public Integer execute(Statement target, Object... args) throws SQLException {
        return target.executeUpdate((String) args[0], (int[]) args[1]);
    }

    @Override
    public Integer mockExecute(int value) {
        // Returns value unchanged as the update count.
        return value;
    }
}
