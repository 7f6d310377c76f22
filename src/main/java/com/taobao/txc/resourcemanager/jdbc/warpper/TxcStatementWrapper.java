/*
 * Wraps a JDBC Statement so that each call goes to TxcStatement through super, and any Throwable
 * it raises is handed to ExceptionHandler.handleException along with the connection from
 * getTxcConnection. Every override has the same shape. A local result starts at a default: -1 for
 * ints, false for booleans, null for objects and arrays. Super then fills it in, and the catch
 * block routes any failure instead of letting it leave directly. If the handler returns without
 * throwing, the caller gets that default. Two executeUpdate overloads also split a string holding
 * several ';'-separated statements and run the parts one by one through super.
 */
package com.taobao.txc.resourcemanager.jdbc.warpper;

import com.taobao.txc.common.util.string.TStringUtil;
import com.taobao.txc.resourcemanager.jdbc.TxcStatement;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcConnection;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.List;

/**
 * Declares no fields of its own; both constructor arguments go to TxcStatement, and all behaviour
 * here is delegation plus failure routing.
 */
public class TxcStatementWrapper extends TxcStatement {
    /**
     * Both arguments are passed unchanged to the TxcStatement constructor, with no checks added
     * here.
     */
    public TxcStatementWrapper(Statement targetStatement, ITxcConnection connectionWrapper) {
        super(targetStatement, connectionWrapper);
    }

    /**
     * After a routed failure ret is still null, so callers cannot count on a non-null ResultSet
     * when the handler returns normally.
     */
    @Override
    public ResultSet executeQuery(String sql) throws SQLException {
        ResultSet ret = null;
        try {
            ret = super.executeQuery(sql);
        } catch(Throwable e) {
            ExceptionHandler.handleException(this.getTxcConnection(), e);
        }
        return ret;
    }

    /**
     * The split decision looks only at the first ';'. For a multi-statement string the returned
     * count belongs to the last part alone, because each part's count overwrites the previous one.
     * If a part fails, the catch ends the loop, so later parts never run while earlier ones have
     * already executed.
     */
    @Override
    public int executeUpdate(String sql) throws SQLException {
        int ret = -1;
        // A null sql returns -1 at once, without reaching super or the handler.
        if (sql == null) {
            return ret;
        };
        try {
            // a single statement, optionally ending with ';', runs as is; otherwise each part runs separately
            int idx = sql.indexOf(';');
            // Example: "DELETE FROM t;" has length 14 and its ';' at index 13, so it runs whole.
            // "UPDATE a SET x=1; UPDATE b SET y=2" has its first ';' at 16 of 34, so it is split.
            // "DELETE FROM t; " with a trailing space also takes the split path, since the ';' is
            // no longer the last character.
            if(idx<0 || idx == sql.length() - 1) {
                // Returning here hands back super's count directly, skipping the shared ret
                // variable.
                return super.executeUpdate(sql);
            }
            // If the split yields no parts, the loop body never runs and the method returns the
            // initial -1.
            List<String> sqls = TStringUtil.splitMultiSql(sql);
            for(int i=0;i<sqls.size();i++) {
                ret = super.executeUpdate(sqls.get(i));
            }
        } catch(Throwable e) {
            ExceptionHandler.handleException(this.getTxcConnection(), e);
        }
        return ret;
    }

    /**
     * A failure while closing is routed like any other; whether the statement is then treated as
     * closed depends on TxcStatement.
     */
    @Override
    public void close() throws SQLException {
        try {
            super.close();
        } catch(Throwable e) {
            ExceptionHandler.handleException(this.getTxcConnection(), e);
        }
    }

    /**
     * The -1 returned after a routed failure is not a size JDBC itself reports here, so it can
     * mark that the read did not succeed.
     */
    @Override
    public int getMaxFieldSize() throws SQLException {
        int ret = -1;
        try {
            ret = super.getMaxFieldSize();
        } catch(Throwable e) {
            ExceptionHandler.handleException(this.getTxcConnection(), e);
        }
        return ret;
    }

    @Override
    public void setMaxFieldSize(int max) throws SQLException {
        try {
            super.setMaxFieldSize(max);
        } catch(Throwable e) {
            ExceptionHandler.handleException(this.getTxcConnection(), e);
        }
    }

    @Override
    public int getMaxRows() throws SQLException {
        int ret = -1;
        try {
            ret = super.getMaxRows();
        } catch(Throwable e) {
            ExceptionHandler.handleException(this.getTxcConnection(), e);
        }
        return ret;
    }

    /**
     * Setters have no result to default; after a routed failure the caller cannot tell whether the
     * value was applied.
     */
    @Override
    public void setMaxRows(int max) throws SQLException {
        try {
            super.setMaxRows(max);
        } catch(Throwable e) {
            ExceptionHandler.handleException(this.getTxcConnection(), e);
        }
    }

    @Override
    public void setEscapeProcessing(boolean enable) throws SQLException {
        try {
            super.setEscapeProcessing(enable);
        } catch(Throwable e) {
            ExceptionHandler.handleException(this.getTxcConnection(), e);
        }
    }

    @Override
    public int getQueryTimeout() throws SQLException {
        int ret = -1;
        try {
            ret = super.getQueryTimeout();
        } catch(Throwable e) {
            ExceptionHandler.handleException(this.getTxcConnection(), e);
        }
        return ret;
    }

    @Override
    public void setQueryTimeout(int seconds) throws SQLException {
        try {
            super.setQueryTimeout(seconds);
        } catch(Throwable e) {
            ExceptionHandler.handleException(this.getTxcConnection(), e);
        }
    }

    @Override
    public void cancel() throws SQLException {
        try {
            super.cancel();
        } catch(Throwable e) {
            ExceptionHandler.handleException(this.getTxcConnection(), e);
        }
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        SQLWarning ret = null;
        try {
            ret = super.getWarnings();
        } catch(Throwable e) {
            ExceptionHandler.handleException(this.getTxcConnection(), e);
        }
        return ret;
    }

    @Override
    public void clearWarnings() throws SQLException {
        try {
            super.clearWarnings();
        } catch(Throwable e) {
            ExceptionHandler.handleException(this.getTxcConnection(), e);
        }
    }

    @Override
    public void setCursorName(String name) throws SQLException {
        try {
            super.setCursorName(name);
        } catch(Throwable e) {
            ExceptionHandler.handleException(this.getTxcConnection(), e);
        }
    }

    /**
     * Unlike the executeUpdate overloads with a ';' check, execute passes the whole string to
     * super without splitting.
     */
    @Override
    public boolean execute(String sql) throws SQLException {
        boolean ret = false;
        try {
            ret = super.execute(sql);
        } catch(Throwable e) {
            ExceptionHandler.handleException(this.getTxcConnection(), e);
        }
        return ret;
    }

    @Override
    public ResultSet getResultSet() throws SQLException {
        ResultSet ret = null;
        try {
            ret = super.getResultSet();
        } catch(Throwable e) {
            ExceptionHandler.handleException(this.getTxcConnection(), e);
        }
        return ret;
    }

    /**
     * JDBC also uses -1 to mean the current result is a ResultSet or there are no more results, so
     * a routed failure is indistinguishable from that answer.
     */
    @Override
    public int getUpdateCount() throws SQLException {
        int ret = -1;
        try {
            ret = super.getUpdateCount();
        } catch(Throwable e) {
            ExceptionHandler.handleException(this.getTxcConnection(), e);
        }
        return ret;
    }

    /**
     * The false default reads like the JDBC answer that the next result is not a ResultSet.
     */
    @Override
    public boolean getMoreResults() throws SQLException {
        boolean ret = false;
        try {
            ret = super.getMoreResults();
        } catch(Throwable e) {
            ExceptionHandler.handleException(this.getTxcConnection(), e);
        }
        return ret;
    }

    @Override
    public void setFetchDirection(int direction) throws SQLException {
        try {
            super.setFetchDirection(direction);
        } catch(Throwable e) {
            ExceptionHandler.handleException(this.getTxcConnection(), e);
        }
    }

    @Override
    public int getFetchDirection() throws SQLException {
        int ret = -1;
        try {
            ret = super.getFetchDirection();
        } catch(Throwable e) {
            ExceptionHandler.handleException(this.getTxcConnection(), e);
        }
        return ret;
    }

    @Override
    public void setFetchSize(int rows) throws SQLException {
        try {
            super.setFetchSize(rows);
        } catch(Throwable e) {
            ExceptionHandler.handleException(this.getTxcConnection(), e);
        }
    }

    @Override
    public int getFetchSize() throws SQLException {
        int ret = -1;
        try {
            ret = super.getFetchSize();
        } catch(Throwable e) {
            ExceptionHandler.handleException(this.getTxcConnection(), e);
        }
        return ret;
    }

    @Override
    public int getResultSetConcurrency() throws SQLException {
        int ret = -1;
        try {
            ret = super.getResultSetConcurrency();
        } catch(Throwable e) {
            ExceptionHandler.handleException(this.getTxcConnection(), e);
        }
        return ret;
    }

    @Override
    public int getResultSetType() throws SQLException {
        int ret = -1;
        try {
            ret = super.getResultSetType();
        } catch(Throwable e) {
            ExceptionHandler.handleException(this.getTxcConnection(), e);
        }
        return ret;
    }

    @Override
    public void addBatch(String sql) throws SQLException {
        try {
            super.addBatch(sql);
        } catch(Throwable e) {
            ExceptionHandler.handleException(this.getTxcConnection(), e);
        }
    }

    @Override
    public void clearBatch() throws SQLException {
        try {
            super.clearBatch();
        } catch(Throwable e) {
            ExceptionHandler.handleException(this.getTxcConnection(), e);
        }
    }

    /**
     * A routed failure yields a null array rather than the per-statement counts JDBC returns, so
     * callers should check for null before indexing.
     */
    @Override
    public int[] executeBatch() throws SQLException {
        int[] ret = null;
        try {
            ret = super.executeBatch();
        } catch(Throwable e) {
            ExceptionHandler.handleException(this.getTxcConnection(), e);
        }
        return ret;
    }

    /**
     * Returns whatever super supplies; null only when super failed and the handler returned.
     */
    @Override
    public Connection getConnection() throws SQLException {
        Connection ret = null;
        try {
            ret = super.getConnection();
        } catch(Throwable e) {
            ExceptionHandler.handleException(this.getTxcConnection(), e);
        }
        return ret;
    }

    @Override
    public boolean getMoreResults(int current) throws SQLException {
        boolean ret = false;
        try {
            ret = super.getMoreResults(current);
        } catch(Throwable e) {
            ExceptionHandler.handleException(this.getTxcConnection(), e);
        }
        return ret;
    }

    @Override
    public ResultSet getGeneratedKeys() throws SQLException {
        ResultSet ret = null;
        try {
            ret = super.getGeneratedKeys();
        } catch(Throwable e) {
            ExceptionHandler.handleException(this.getTxcConnection(), e);
        }
        return ret;
    }

    @Override
    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
        int ret = -1;
        if (sql == null) {
            return ret;
        };
        try {
            int idx = sql.indexOf(';');
            if(idx<0 || idx == sql.length() - 1) {
                return super.executeUpdate(sql, autoGeneratedKeys);
            }
            List<String> sqls = TStringUtil.splitMultiSql(sql);
            for(int i=0;i<sqls.size();i++) {
                ret = super.executeUpdate(sqls.get(i), autoGeneratedKeys);
            }
        } catch(Throwable e) {
            ExceptionHandler.handleException(this.getTxcConnection(), e);
        }
        return ret;
    }

    /**
     * This overload and the columnNames one do no null check and no splitting; the whole string,
     * even with several ';'-separated statements, goes to super as one call.
     */
    @Override
    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
        int ret = -1;
        try {
            ret = super.executeUpdate(sql, columnIndexes);
        } catch(Throwable e) {
            ExceptionHandler.handleException(this.getTxcConnection(), e);
        }
        return ret;
    }

    @Override
    public int executeUpdate(String sql, String[] columnNames) throws SQLException {
        int ret = -1;
        try {
            ret = super.executeUpdate(sql, columnNames);
        } catch(Throwable e) {
            ExceptionHandler.handleException(this.getTxcConnection(), e);
        }
        return ret;
    }

    /**
     * Like the other execute overloads, this passes sql unsplit; false after a routed failure
     * looks the same as a statement that produced an update count.
     */
    @Override
    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
        boolean ret = false;
        try {
            ret = super.execute(sql, autoGeneratedKeys);
        } catch(Throwable e) {
            ExceptionHandler.handleException(this.getTxcConnection(), e);
        }
        return ret;
    }

    @Override
    public boolean execute(String sql, int[] columnIndexes) throws SQLException {
        boolean ret = false;
        try {
            ret = super.execute(sql, columnIndexes);
        } catch(Throwable e) {
            ExceptionHandler.handleException(this.getTxcConnection(), e);
        }
        return ret;
    }

    @Override
    public boolean execute(String sql, String[] columnNames) throws SQLException {
        boolean ret = false;
        try {
            ret = super.execute(sql, columnNames);
        } catch(Throwable e) {
            ExceptionHandler.handleException(this.getTxcConnection(), e);
        }
        return ret;
    }

    @Override
    public int getResultSetHoldability() throws SQLException {
        int ret = -1;
        try {
            ret = super.getResultSetHoldability();
        } catch(Throwable e) {
            ExceptionHandler.handleException(this.getTxcConnection(), e);
        }
        return ret;
    }

    /**
     * False after a routed failure means a statement whose state could not be read is reported as
     * open.
     */
    @Override
    public boolean isClosed() throws SQLException {
        boolean ret = false;
        try {
            ret = super.isClosed();
        } catch(Throwable e) {
            ExceptionHandler.handleException(this.getTxcConnection(), e);
        }
        return ret;
    }

    @Override
    public void setPoolable(boolean poolable) throws SQLException {
        try {
            super.setPoolable(poolable);
        } catch(Throwable e) {
            ExceptionHandler.handleException(this.getTxcConnection(), e);
        }
    }

    /**
     * Poolable and close-on-completion reads also default to false when super fails and the
     * handler returns.
     */
    @Override
    public boolean isPoolable() throws SQLException {
        boolean ret = false;
        try {
            ret = super.isPoolable();
        } catch(Throwable e) {
            ExceptionHandler.handleException(this.getTxcConnection(), e);
        }
        return ret;
    }

    @Override
    public void closeOnCompletion() throws SQLException {
        try {
            super.closeOnCompletion();
        } catch(Throwable e) {
            ExceptionHandler.handleException(this.getTxcConnection(), e);
        }
    }

    @Override
    public boolean isCloseOnCompletion() throws SQLException {
        boolean ret = false;
        try {
            ret = super.isCloseOnCompletion();
        } catch(Throwable e) {
            ExceptionHandler.handleException(this.getTxcConnection(), e);
        }
        return ret;
    }

    /**
     * After a routed failure the result is null rather than an instance of iface, so callers need
     * a null check before casting or using it.
     */
    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        T ret = null;
        try {
            ret = super.unwrap(iface);
        } catch(Throwable e) {
            ExceptionHandler.handleException(this.getTxcConnection(), e);
        }
        return ret;
    }

    /**
     * False on a routed failure is the same answer as "not a wrapper for iface".
     */
    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        boolean ret = false;
        try {
            ret = super.isWrapperFor(iface);
        } catch(Throwable e) {
            ExceptionHandler.handleException(this.getTxcConnection(), e);
        }
        return ret;
    }
	
}
