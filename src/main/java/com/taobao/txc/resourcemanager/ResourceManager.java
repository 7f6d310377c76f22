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
     * @param applicationId        application id
     * @param transactionServiceGroup transaction service group name
     * @param commitMode           commit mode
     * @return transaction id
     * @throws TxcException exception when call tc
     */
    long register(final String applicationId, final String transactionServiceGroup,
                  final CommitMode commitMode) throws TxcException;

    /**
     * RM Report the status of a local transaction
     *
     * @param transactionId Transaction Id
     * @param isSuccess     is success
     * @param applicationId application id
     * @param message       exception msg if failed
     * @throws TxcException TxcException
     */
    void reportStatus(final long transactionId, final boolean isSuccess, final String applicationId, final String message)
            throws TxcException;

    /**
     * RM report udata to txc
     *
     * @param resourceGroupId resource group id
     * @param transactionId   Txc Transaction Id
     * @param applicationId   application id
     * @param udata           udata
     * @param reportType      report type
     * @throws TxcException TxcException
     */
    void reportUdata(final String resourceGroupId, final long transactionId, final String applicationId,
                     final String udata, final boolean reportType)
            throws TxcException;

    /**
     * Unlike branchRollback, the commit call also carries applicationData.
     */
    void branchCommit(final String resourceGroupId, final long transactionId, final String applicationId,
                      final String udata, final byte branchType, final String applicationData)
            throws TxcException;

    void branchRollback(final String resourceGroupId, final long transactionId, final String applicationId,
                        final String udata, final byte branchType)
            throws TxcException;

    /**
     * Same as the five-argument branchRollback, with an added timeout value.
     */
    void branchRollback(final String resourceGroupId, final long transactionId, final String applicationId,
                        final String udata, final byte branchType, final int timeout)
            throws TxcException;

    /**
     * All lock keys for the query travel together in one lockKeys string.
     */
    void queryReadLocks(final String resourceGroupId, final long transactionId, final String lockKeys)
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
