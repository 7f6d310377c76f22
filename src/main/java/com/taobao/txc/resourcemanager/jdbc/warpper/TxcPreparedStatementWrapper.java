/*
 * Wraps TxcPreparedStatement so that each of its four execute methods catches any Throwable from
 * the superclass and passes it, with this statement's connection, to ExceptionHandler.
 * ExceptionHandler rethrows SQLExceptions and Errors as they are and wraps anything else in an
 * SQLException. Because it always throws, the initial values (null, -1, false) are never returned
 * after a failure.
 */
package com.taobao.txc.resourcemanager.jdbc.warpper;

import com.taobao.txc.resourcemanager.jdbc.TxcPreparedStatement;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcConnection;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The PreparedStatement given out by the connection: its executions send any failure through
 * ExceptionHandler, like TxcStatementWrapper.
 */
public class TxcPreparedStatementWrapper extends TxcPreparedStatement {

    public TxcPreparedStatementWrapper(Statement targetStatement, ITxcConnection connectionWrapper, String sql) {
        super(targetStatement, connectionWrapper, sql);
    }

    @Override
    public String getTargetSql() {
        // Returns the targetSql field inherited from TxcPreparedStatement.
        return targetSql;
    }

    @Override
    public ResultSet executeQuery() throws SQLException {
        ResultSet ret = null;
        try {
            ret = super.executeQuery();
        } catch (Throwable e) {
            // Checked or not, every failure leaves this method as an SQLException or an Error.
            ExceptionHandler.handleException(this.getTxcConnection(), e);
        }
        return ret;
    }

    @Override
    public int executeUpdate() throws SQLException {
        // -1 only satisfies definite assignment: either super.executeUpdate() sets the count, or
        // the handler throws.
        int ret = -1;
        try {
            ret = super.executeUpdate();
        } catch (Throwable e) {
            ExceptionHandler.handleException(this.getTxcConnection(), e);
        }
        return ret;
    }

    @Override
    public boolean execute() throws SQLException {
        boolean ret = false;
        try {
            ret = super.execute();
        } catch (Throwable e) {
            ExceptionHandler.handleException(this.getTxcConnection(), e);
        }
        return ret;
    }

    @Override
    public int[] executeBatch() throws SQLException {
        // On success this holds the per-statement batch counts; a failure never returns null here
        // because the handler throws.
        int[] ret = null;
        try {
            ret = super.executeBatch();
        } catch (Throwable e) {
            ExceptionHandler.handleException(this.getTxcConnection(), e);
        }
        return ret;
    }
}
