package com.taobao.txc.resourcemanager;

import com.taobao.txc.common.CommitMode;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.rpc.api.TxcClientMessageSender;

/**
 *  Resource Manager.
 */
public interface ResourceManager {
    /**
     * Interface fields are implicitly public static final, so these strings are compile-time
     * constants copied into callers; changing one means recompiling its users.
     */
    final String AT = "at";
    final String MT = "mt";
    final String RT = "rt";

    /**
     * Resource Manager register
     *
     * @param key                  resource key
     * @param businessKey          business key
     * @param commitMode           commit mode
     * @return branch id
     * @throws TxcException exception when call tc
     */
    long register(final String key, final String businessKey,
                  final CommitMode commitMode) throws TxcException;

    /**
     * RM Report the status of a local transaction
     *
     * @param branchId      branch id
     * @param success       is success
     * @param key           resource key
     * @param udata         exception msg if failed
     * @throws TxcException TxcException
     */
    void reportStatus(final long branchId, final boolean success, final String key, final String udata)
            throws TxcException;

    /**
     * RM report udata to txc
     *
     * @param xid             Txc Transaction Id
     * @param branchId        branch id
     * @param key             resource key
     * @param udata           udata
     * @param reportType      report type
     * @throws TxcException TxcException
     */
    void reportUdata(final String xid, final long branchId, final String key,
                     final String udata, final boolean reportType)
            throws TxcException;

    /**
     * Unlike branchRollback, the commit call also carries retrySql.
     */
    void branchCommit(final String xid, final long branchId, final String dbName,
                      final String udata, final byte commitMode, final String retrySql)
            throws TxcException;

    void branchRollback(final String xid, final long branchId, final String dbName,
                        final String udata, final byte commitMode)
            throws TxcException;

    /**
     * Same as the five-argument branchRollback, with an added isDelLock flag.
     */
    void branchRollback(final String xid, final long branchId, final String dbName,
                        final String udata, final byte commitMode, final int isDelLock)
            throws TxcException;

    /**
     * All lock keys for the query travel together in one lockKeys string.
     */
    void queryReadLocks(final String dbName, final long tranId, final String lockKeys)
            throws TxcException;

    /**
     * Paired with setReportRetryTime; implementations hold the value as an int.
     */
    int getReportRetryTime();

    void setReportRetryTime(final int reportRetryTime);

    /**
     * Paired with setClientMessageSender below.
     */
    TxcClientMessageSender getClientMessageSender();

    void setClientMessageSender(final TxcClientMessageSender clientMessageSender);

}
