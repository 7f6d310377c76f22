package com.taobao.txc.resourcemanager.executor.rc;

import com.taobao.txc.common.exception.TxcLockConflictException;
import com.taobao.txc.parser.visitor.api.ITxcVisitor;
import com.taobao.txc.resourcemanager.executor.DefaultExecutor;
import com.taobao.txc.resourcemanager.executor.SpinLockHelper;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcConnection;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcStatement;
import com.taobao.txc.resourcemanager.jdbc.executor.api.ISqlExecutor;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;

/**
 * Read-committed DML: takes the front image, and before writing checks that no other global
 * transaction holds a lock on those rows, waiting while one does. Then the statement runs and the
 * undo entry is recorded as in the read-uncommitted path.
 */
public class AtExecutorRC<T> extends DefaultExecutor<T> {

    public AtExecutorRC(ITxcConnection conn, ITxcStatement st, ISqlExecutor<T> sqlExecutor, ITxcVisitor sqlVisitor)
            throws SQLException {
        super(conn, st, sqlExecutor, sqlVisitor);
    }

    @Override
    public T execute(Object... args) throws SQLException {
        ITxcVisitor sqlVisitor = this.getSqlVisitor();
        ITxcConnection txcConn = this.getTxcConn();
        ITxcStatement txcSt = this.getTxcSt();
        Connection conn = txcConn.getTargetConnection();

        // Savepoints and the lock wait need an open local transaction; under autocommit each image
        // query would commit on its own.
        if (conn.getAutoCommit()) {
            throw new SQLException("txc ReadCommited level should set autocommit false first.");
        }

        SpinLockHelper sh = new SpinLockHelper();
        while (true) {
            // A fresh savepoint each try, so a rollback undoes only this attempt's image query.
            Savepoint sp = conn.setSavepoint();
            try {
                sqlVisitor.executeAndGetFrontImage(txcSt);
                // The keys come from the front image; a lock held by another global transaction
                // raises TxcLockConflictException.
                txcConn.queryReadLocks(txcSt, txcConn.getWriteKeys(sqlVisitor.getFrontImage()), sqlVisitor);
                conn.releaseSavepoint(sp);
                break;
            } catch (TxcLockConflictException e) {
                // Drops the row locks of this attempt so the lock owner can finish, then retries.
                conn.rollback(sp);
                // Throws SQLException once 10 s have passed in all, leaving the loop with this
                // attempt already rolled back.
                sh.sleep(e);
            }
        }

        // The write runs only after the lock check passed; the rear image is read after it, and
        // the undo entry then joins the runtime context.
        T result = this.getSqlExecutor().execute(txcSt.getTargetStatement(), args);
        sqlVisitor.executeAndGetRearImage(txcSt);
        txcConn.getTxcRuntimeContext().addUndoLog(sqlVisitor);
        return result;
    }
}
