package com.taobao.txc.resourcemanager.jdbc.executor.api;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Runs one JDBC call shape on a target statement.
 */
public interface ISqlExecutor<T> {

    /**
     * args carries what the call shape needs besides the statement, e.g. the SQL string.
     */
    T execute(Statement target, Object... args) throws SQLException;

    /**
     * Placeholder result: 0 for counts, null for result sets.
     */
    T mockExecute(int value);
}
