/*
 * Handles RT branches. beginRtBranch first ensures a journal map exists for the data source and
 * checks the journal for the server named in the current xid. It then sends a
 * BeginRetryBranchMessage with the full SQL and returns the server's answer, or null on any
 * failure. At global commit, branchCommit hands the stored retry SQL to RtExecutor; rollback and
 * read-lock queries do nothing, and reportUdata always throws.
 */
package com.taobao.txc.resourcemanager.rt;

import com.taobao.txc.common.CommitMode;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.common.TxcXID;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.message.BeginRetryBranchMessage;
import com.taobao.txc.common.message.BeginRetryBranchResultMessage;
import com.taobao.txc.common.message.ResultCode;
import com.taobao.txc.resourcemanager.RmRpcClient;
import com.taobao.txc.resourcemanager.TxcBaseResourceManagerImpl;
import com.taobao.txc.resourcemanager.executor.rt.RtExecutor;
import com.taobao.txc.resourcemanager.jdbc.TxcAtomDataSourceHelper;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcDataSource;
import com.taobao.txc.rpc.api.TxcClientMessageSender;

import java.sql.SQLException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Resource manager of RT (retry) branches: a write that failed is kept at the server as a retry
 * branch carrying its SQL, and run again at global commit.
 */
public class RtResourceManager extends TxcBaseResourceManagerImpl {
    private static final LoggerWrap logger = LoggerInit.logger;

    public RtResourceManager() {
    }

    /**
     * The cast assumes the base class registered an RtResourceManager under RT.
     */
    public static RtResourceManager getRtResourceManager() {
        return (RtResourceManager) getInstance(RT);
    }

    /**
     * Writes the journal row of (ds, server), then begins a retry branch; null when that fails.
     * Without a sender of its own it uses the AT RM client.
     */
    public BeginRetryBranchResultMessage beginRtBranch(ITxcDataSource ds, String fullSql) {
        // Reads the xid bound to the current thread, so this must run inside a global transaction.
        String xid = TxcContext.getCurrentXid();
        try {
            String server = TxcXID.getServerAddress(xid);
            // putIfAbsent creates the per-source map only once, so concurrent callers share it
            // before the journal check uses it.
            TxcAtomDataSourceHelper.getRtServerJournelMap().putIfAbsent(ds, new ConcurrentHashMap<String, String>());
            // Runs before any message is sent: if it throws, no branch is begun and null is
            // returned.
            TxcAtomDataSourceHelper.checkRtJournel(ds, server);

            BeginRetryBranchMessage msg = new BeginRetryBranchMessage();
            msg.setDbName(ds.getDbName());
            msg.setSql(fullSql);
            msg.setTranId(TxcXID.getTransactionId(xid));
            msg.setAppName(ds.getAppName());
            // Always phase-two commit, so the retry runs at global commit.
            msg.setCommitMode((byte) CommitMode.COMMIT_IN_PHASE2.getValue());
            TxcClientMessageSender sender = getClientMessageSender() != null ? getClientMessageSender() : RmRpcClient.getInstance();
            // Waits up to 3000 ms. A reply of another type throws ClassCastException, which the
            // catch below turns into null.
            BeginRetryBranchResultMessage result = (BeginRetryBranchResultMessage) sender.invoke(server, msg, 3000L);
            // Both a missing reply and a non-OK code are logged and reported as null, not thrown.
            if (result == null || result.getResult() != ResultCode.OK.getValue()) {
                logger.error(TxcErrCode.BeginRtBranch.errCode, "begin rt branch failed:" + xid + ", result:" + result);
                return null;
            }
            logger.info(String.format("rt branch %s:%d %s", xid, result.getBranchId(), fullSql));
            return result;
        } catch (Exception e) {
            logger.error(TxcErrCode.BeginRtBranch.errCode, "begin rt branch failed:" + xid, e);
            return null;
        }
    }

    /**
     * Runs the branch's retry SQL again.
     */
    @Override
    public void branchCommit(String xid, long branchId, String dbName, String udata, byte commitMode, String retrySql)
        throws TxcException {
        try {
            // dbName picks the data source and retrySql is the SQL kept by beginRtBranch.
            RtExecutor.executeSql(xid, branchId, dbName, retrySql);
        } catch (SQLException e) {
            // Only SQLException is wrapped; runtime exceptions from the executor pass through
            // unchanged.
            throw new TxcException(e, "rt retry failed, branch:" + branchId);
        }
    }

    /**
     * The failed SQL never took effect, so there is nothing to undo.
     */
    @Override
    public void branchRollback(String xid, long branchId, String dbName, String udata, byte commitMode) throws TxcException {
    }

    /**
     * Also a no-op, like the five-argument overload.
     */
    @Override
    public void branchRollback(String xid, long branchId, String dbName, String udata, byte commitMode, int isDelLock)
        throws TxcException {
    }

    @Override
    public void reportUdata(String xid, long branchId, String key, String udata, boolean reportType) throws TxcException {
        // Always throws, whatever the arguments.
        throw new TxcException("reportUdata is not supported by RT branches");
    }

    /**
     * Does nothing, so an RT branch never waits on read locks.
     */
    @Override
    public void queryReadLocks(String dbName, long tranId, String lockKeys) throws TxcException {
    }
}
