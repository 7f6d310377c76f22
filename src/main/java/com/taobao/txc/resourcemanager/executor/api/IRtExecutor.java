/*
 * Runs one statement with the given JDBC arguments and returns its result.
 */
package com.taobao.txc.resourcemanager.executor.api;

import java.sql.SQLException;

public interface IRtExecutor<T> {

    T execute(Object... args) throws SQLException;
}
