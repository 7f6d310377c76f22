package com.taobao.txc.resourcemanager.jdbc.api;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Statement wrapper seen by the executors and the visitors.
 */
public interface ITxcStatement extends Statement {

    ITxcConnection getTxcConnection() throws SQLException;

    Statement getTargetStatement() throws SQLException;

    /**
     * The SQL text this statement was created with.
     */
    String getTargetSql();

    String getRtFromStart();
}
