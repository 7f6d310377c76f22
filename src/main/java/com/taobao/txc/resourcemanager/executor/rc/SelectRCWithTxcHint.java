/*
 * Runs a SELECT under read-committed isolation by reissuing the user's query with LOCK IN SHARE
 * MODE inside a savepoint, then re-reading the matched rows by primary key. The selected rows are
 * gathered into a TxcTable, and their write keys go through the connection's read-lock query. A
 * lock conflict rolls back to the savepoint, waits in SpinLockHelper and tries again. The loop
 * ends only with a result or with some other failure wrapped as SQLException.
 */
package com.taobao.txc.resourcemanager.executor.rc;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.exception.TxcLockConflictException;
import com.taobao.txc.parser.struct.TxcTable;
import com.taobao.txc.parser.struct.TxcTableMeta;
import com.taobao.txc.parser.visitor.api.ITxcSelectVisitor;
import com.taobao.txc.parser.visitor.api.ITxcVisitor;
import com.taobao.txc.parser.visitor.cache.TxcMetaCache;
import com.taobao.txc.resourcemanager.executor.SpinLockHelper;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcConnection;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcStatement;
import com.taobao.txc.resourcemanager.jdbc.executor.api.ISqlExecutor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;

public class SelectRCWithTxcHint<T> extends AtExecutorRC<T> {
    private static final LoggerWrap logger = LoggerInit.logger;

    public SelectRCWithTxcHint(ITxcConnection conn, ITxcStatement st, ISqlExecutor<T> sqlExecutor, ITxcVisitor sqlVisitor) throws SQLException {
        super(conn, st, sqlExecutor, sqlVisitor);
    }

    @Override
    public T execute(Object... args) throws SQLException {
        ITxcSelectVisitor sqlVisitor = (ITxcSelectVisitor) this.getSqlVisitor();

        ITxcConnection txcConn = this.getTxcConn();
        ITxcStatement txcSt = this.getTxcSt();

        Connection conn = txcConn.getTargetConnection();
        // JDBC does not allow executeQuery(String) on a PreparedStatement, so a prepared target
        // gets a fresh plain Statement from the same connection; a plain target statement is
        // reused as is.
        Statement statement = txcSt.getTargetStatement() instanceof PreparedStatement ? conn.createStatement() : txcSt.getTargetStatement();
        
        TxcTableMeta tableMeta = TxcMetaCache.getTableMeta(sqlVisitor, txcConn);

        // Savepoints and share-mode row locks only make sense inside an open transaction, so
        // auto-commit must already be off.
        if (conn.getAutoCommit()) {
            throw new SQLException("txc ReadCommited level should set autocommit false first.");
        }

        ResultSet pkResultSet = null;
        ResultSet rs = null;
        Savepoint sp = null;
        SpinLockHelper sh = new SpinLockHelper();
        while (true) {
            try {
                // The share-mode suffix makes the database lock the matched rows against writers
                // for the rest of the transaction while this attempt checks them.
                String sql = sqlVisitor.getUserSql0() + " LOCK IN SHARE MODE";
                // A new savepoint on each pass gives the conflict branch a point that undoes only
                // this attempt's work.
                sp = conn.setSavepoint();
                rs = statement.executeQuery(sql);

                // 构造TxcTable发送给TC，包括构造TxcLine
                TxcTable thisTable = new TxcTable();
                thisTable.setTableMeta(tableMeta);
                thisTable.setTableName(tableMeta.getTableName());
                thisTable.setAlias(tableMeta.getAlias());
                thisTable.setSchemaName(tableMeta.getSchemaName());

                // The select-all SQL plus the visitor's WHERE condition, built without a
                // statement, reloads the matched rows so addLines can record them as lines.
                String sqlSelectAll = sqlVisitor.getSelectSql() + sqlVisitor.getWhereCondition((ITxcStatement) null);

                thisTable.addLines(txcConn, sqlSelectAll);
                String writeKeys = txcConn.getWriteKeys(thisTable);
                txcConn.queryReadLocks(txcSt, writeKeys, sqlVisitor);
                
                // This runs only after the read-lock check has passed, and this second result set
                // is what the caller receives.
                pkResultSet = statement.executeQuery(sqlVisitor.getSelectSqlByPK(thisTable));

            } catch (TxcLockConflictException e) {
                conn.rollback(sp);
                sh.sleep(e);
                continue;
            } catch (Throwable e) {
                // Any other failure, checked or unchecked, is logged and wrapped, which leaves the
                // loop instead of retrying.
                logger.error("AT mode ", e.getMessage(), e);
                throw new SQLException(e);
            } finally {
                // Runs on every path, retries included. The locking result set is closed here,
                // while pkResultSet goes back to the caller still open.
                conn.releaseSavepoint(sp);
                if (rs != null) {
                	rs.close();
                }
            }
            return (pkResultSet == null) ? null : (T) (pkResultSet);
        }
    }
}
