/*
 * Runs Statement.executeUpdate(String, String[]) as a single stateless ISqlExecutor, with the SQL
 * and the generated-key column names passed as varargs.
 */
package com.taobao.txc.resourcemanager.jdbc.executor;

import com.taobao.txc.resourcemanager.jdbc.executor.api.ISqlExecutor;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Statement.executeUpdate(String, String[] columnNames).
 */
public class StatementStringStringArrayUpdateExecutor implements ISqlExecutor<Integer> {
    private static final StatementStringStringArrayUpdateExecutor instance = new StatementStringStringArrayUpdateExecutor();

    public static StatementStringStringArrayUpdateExecutor getInstance() {
        return instance;
    }

    @Override
    public Integer execute(Statement target, Object... args) throws SQLException {
        return target.executeUpdate((String) args[0], (String[]) args[1]);
    }

    @Override
    public Integer mockExecute(int value) {
        // Returns value unchanged as the update count.
        return value;
    }
}
