/*
 * Handles phase two of AT branches against the txc_undo_log table, where each undo row is found by
 * its branch id and xid. Commit deletes the row on an auto-commit connection. Rollback locks and
 * reads the row, decodes its undo entries and runs them last to first. It then deletes the row and
 * commits everything together, rolling back on any failure. Lock queries and udata reports are
 * sent to the TC over the client message sender with a 3000 ms timeout. A daemon thread started by
 * init periodically cleans old log files and old undo rows.
 */
package com.taobao.txc.resourcemanager;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxcXID;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.message.AbstractResultMessage;
import com.taobao.txc.common.message.QueryLockMessage;
import com.taobao.txc.common.message.ReportUdataMessage;
import com.taobao.txc.common.message.ResultCode;
import com.taobao.txc.common.util.blob.BlobUtil;
import com.taobao.txc.parser.struct.RollbackInfor;
import com.taobao.txc.parser.struct.TxcRuntimeContext;
import com.taobao.txc.resourcemanager.executor.TxcLogManager;
import com.taobao.txc.resourcemanager.jdbc.TxcAtomDataSourceHelper;
import com.taobao.txc.resourcemanager.jdbc.TxcDbType;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcConnection;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcDataSource;
import com.taobao.txc.resourcemanager.rt.RtResourceManager;
import com.taobao.txc.resourcemanager.undo.AbstractUndoExcutor;

import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * The AT resource manager. Phase two of a branch: commit deletes its undo row, rollback applies the
 * undo entries in reverse order, then deletes the row, in one local transaction. RT branches (with
 * retry SQL) are handed to RtResourceManager.
 */
public class TxcResourceManagerImpl extends TxcBaseResourceManagerImpl {
    private static final LoggerWrap logger = LoggerInit.logger;
    private static final String TXC_LOG_TABLE = "txc_undo_log";
    /**
     * Age in days, and per-run row limit, handed to cleanOldUndoLog.
     */
    private static final int CLEAN_OLD_DAYS = 7;
    private static final int CLEAN_LIMIT = 1000;

    private TxcLogManager txcSqlLogManager;
    /**
     * Non-null once init has run, which makes later init calls return early.
     */
    private ScheduledExecutorService cleaner;

    TxcResourceManagerImpl() {
    }

    public static TxcResourceManagerImpl getTxcResourceManager() {
        return (TxcResourceManagerImpl) getInstance(AT);
    }

    public void setTxcSqlLogManager(TxcLogManager txcSqlLogManager) {
        this.txcSqlLogManager = txcSqlLogManager;
    }

    /**
     * Starts the daily cleaning of old log files and of undo rows older than 7 days. Runs once.
     */
    public synchronized void init() {
        if (cleaner != null) {
            return;
        }
        cleaner = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "txc-undo-cleaner");
                t.setDaemon(true);
                return t;
            }
        });
        // First run one minute after init, then 1440 minutes after each run ends.
        cleaner.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                cleanOld();
            }
        }, 1, 24 * 60, TimeUnit.MINUTES);
    }

    /**
     * A failure on one data source is logged and the loop goes on with the next one.
     */
    private void cleanOld() {
        cleanOldTxcLog(null);
        for (ITxcDataSource ds : TxcAtomDataSourceHelper.getCacheDataSourceMap().values()) {
            Connection conn = null;
            try {
                conn = ds.getConnection();
                ((ITxcConnection) conn).cleanOldUndoLog(TXC_LOG_TABLE, CLEAN_OLD_DAYS, CLEAN_LIMIT);
            } catch (Throwable e) {
                logger.warn("clean undo log failed, db:" + ds.getDbName() + " " + e.getMessage());
            } finally {
                closeQuietly(conn);
            }
        }
    }

    @Override
    public void branchCommit(String xid, long branchId, String dbName, String udata, byte commitMode, String retrySql)
            throws TxcException {
        // A non-null retrySql marks an RT branch, and RtResourceManager handles it entirely.
        if (retrySql != null) {
            RtResourceManager.getRtResourceManager().branchCommit(xid, branchId, dbName, udata, commitMode, retrySql);
            return;
        }
        Connection conn = null;
        try {
            conn = TxcAtomDataSourceHelper.getTxcDataSource(dbName).getTargetDataSource().getConnection();
            // With auto-commit on, the delete takes effect at once. A missing row deletes nothing
            // and is not an error.
            conn.setAutoCommit(true);
            deleteUndoLog(conn, xid, branchId);
            logger.info(String.format("[%d:%d] branch commit, undo log deleted", TxcXID.getTransactionId(xid), branchId));
        } catch (SQLException e) {
            throw new TxcException(e, "branch commit failed " + xid + ":" + branchId + " " + e.getMessage(),
                    TxcErrCode.HandleBranchCommit);
        } finally {
            closeQuietly(conn);
        }
    }

    @Override
    public void branchRollback(String xid, long branchId, String dbName, String udata, byte commitMode)
            throws TxcException {
        ITxcConnection txcConn = null;
        Connection conn = null;
        try {
            // Goes through the TXC data source, because the undo executors take the
            // ITxcConnection.
            txcConn = (ITxcConnection) TxcAtomDataSourceHelper.getTxcDataSource(dbName).getConnection();
            conn = txcConn.getTargetConnection();
            // Auto-commit off keeps the undo statements and the row delete in one transaction,
            // committed only after all of them succeed.
            conn.setAutoCommit(false);
            String undoLog = readUndoLog(txcConn, xid, branchId);
            // No row: the local transaction never committed (or this is an RT branch), so there is
            // nothing to undo.
            if (undoLog != null) {
                List<RollbackInfor> infos = TxcRuntimeContext.decode(undoLog).getInforList();
                // Runs from last to first so later changes are undone before earlier ones; for
                // entries [insert, update], the update is undone first.
                for (int i = infos.size() - 1; i >= 0; i--) {
                    RollbackInfor info = infos.get(i);
                    info.setXid(xid);
                    info.setBid(branchId);
                    AbstractUndoExcutor.createTxcUndoExcutor(info).rollback(txcConn);
                }
                deleteUndoLog(conn, xid, branchId);
            }
            // Also commits when there was no row, which releases the FOR UPDATE lock.
            conn.commit();
            logger.info(String.format("[%d:%d] branch rollback, undo log %s", TxcXID.getTransactionId(xid), branchId,
                    undoLog == null ? "absent" : "applied"));
        } catch (Throwable e) {
            if (conn != null) {
                try {
                    conn.rollback();
                } catch (SQLException e1) {
                    logger.warn("rollback failed: " + e1.getMessage());
                }
            }
            // A TxcException from an undo executor is passed on unchanged; anything else is
            // wrapped with the rollback error code.
            if (e instanceof TxcException) {
                throw (TxcException) e;
            }
            throw new TxcException(e, "branch rollback failed " + xid + ":" + branchId + " " + e.getMessage(),
                    TxcErrCode.HandleBranchRollBack);
        } finally {
            // Closing the TXC connection is expected to close its target connection too; conn is
            // not closed separately.
            closeQuietly(txcConn);
        }
    }

    @Override
    public void branchRollback(String xid, long branchId, String dbName, String udata, byte commitMode, int isDelLock)
            throws TxcException {
        // isDelLock has no effect; this takes the same path as the five-argument rollback.
        branchRollback(xid, branchId, dbName, udata, commitMode);
    }

    /**
     * Asks the TC whether another global transaction holds one of lockKeys. A conflict, or no
     * answer, is a TxcException whose message contains "query lock".
     */
    @Override
    public void queryReadLocks(String dbName, long tranId, String lockKeys) throws TxcException {
        QueryLockMessage msg = new QueryLockMessage();
        msg.setTranId(tranId);
        msg.setKey(dbName);
        msg.setBusinessKey(lockKeys);
        AbstractResultMessage result;
        try {
            // Sent without a server address, unlike reportUdata, with a 3000 ms timeout.
            result = (AbstractResultMessage) getClientMessageSender().invoke(msg, 3000L);
        } catch (Exception e) {
            logger.warn("query lock failed: " + e.getMessage(), e);
            throw new TxcException("query lock failed: " + e.getMessage());
        }
        // A non-OK result code, such as a lock held by another transaction, is raised with the
        // TC's code and message.
        if (result.getResult() != ResultCode.OK.getValue()) {
            throw new TxcException(result.getResult(), result.getMsg());
        }
    }

    /**
     * Sends udata for the branch to the TC of xid, which hands it back in phase two.
     */
    @Override
    public void reportUdata(String xid, long branchId, String key, String udata, boolean reportType)
            throws TxcException {
        ReportUdataMessage msg = new ReportUdataMessage();
        msg.setTranId(TxcXID.getTransactionId(xid));
        msg.setBranchId(branchId);
        msg.setKey(key);
        msg.setUdata(udata);
        AbstractResultMessage result;
        try {
            // Addressed to the server encoded in xid, so the udata reaches the TC that owns the
            // transaction.
            result = (AbstractResultMessage) getClientMessageSender().invoke(TxcXID.getServerAddress(xid), msg, 3000L);
        } catch (Exception e) {
            throw new TxcException(e, "report udata failed " + xid + ":" + branchId);
        }
        if (result.getResult() != ResultCode.OK.getValue()) {
            throw new TxcException(result.getResult(), result.getMsg());
        }
    }

    /**
     * The row id is the branch id (TxcConnection.flushUndoLog), so both statements lock one row by
     * primary key.
     */
    private static String readUndoLog(ITxcConnection txcConn, String xid, long branchId) throws Exception {
        PreparedStatement pst = txcConn.getTargetConnection().prepareStatement(
                "SELECT rollback_info FROM " + TXC_LOG_TABLE + " WHERE id = ? AND xid = ? FOR UPDATE");
        try {
            // Both id and xid must match, so a branch id reused under another xid is not touched.
            pst.setLong(1, branchId);
            pst.setString(2, xid);
            ResultSet rs = pst.executeQuery();
            if (!rs.next()) {
                return null;
            }
            TxcDbType type = txcConn.getDsType();
            // These types are read as raw bytes decoded as UTF-8; all others are read through a
            // Blob. A null column gives null, the same as a missing row.
            if (type == TxcDbType.POSTGRESQL || type == TxcDbType.POLARDB_O) {
                byte[] bytes = rs.getBytes(1);
                return bytes == null ? null : new String(bytes, Charset.forName("UTF-8"));
            }
            return BlobUtil.blob2string(rs.getBlob(1));
        } finally {
            pst.close();
        }
    }

    private static void deleteUndoLog(Connection conn, String xid, long branchId) throws SQLException {
        // Uses the caller's connection, so in branchRollback this delete commits or rolls back
        // together with the undo statements.
        PreparedStatement pst = conn.prepareStatement("DELETE FROM " + TXC_LOG_TABLE + " WHERE id = ? AND xid = ?");
        try {
            pst.setLong(1, branchId);
            pst.setString(2, xid);
            pst.executeUpdate();
        } finally {
            pst.close();
        }
    }

    /**
     * Close errors are logged and swallowed so they cannot hide the result of the branch
     * operation.
     */
    private static void closeQuietly(Connection conn) {
        if (conn != null) {
            try {
                conn.close();
            } catch (SQLException e) {
                logger.warn("close failed: " + e.getMessage());
            }
        }
    }
}
