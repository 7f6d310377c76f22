package com.taobao.txc.common.message;

/**
 * One handleMessage overload per concrete message type, all in the same order: transaction id, app
 * name, group, resource id, client id, the message, then a result array and an int position. These
 * are overloads, not one overridden method, so Java picks the target at compile time from the
 * declared type of msg. A caller holding the message only as a wider type, such as the TxcMessage
 * taken by TxcMsgVisitor, cannot reach these directly and must first narrow it to a concrete type.
 * Adding a message type means adding an overload here, and every implementing class then has to
 * supply it.
 */
public interface TxcMsgHandler extends MsgHandler {

    /**
     * handle BeginMessage
     *
     * @param transactionId the transaction id
     * @param appName       the app name
     * @param group         the group
     * @param resourceId    the resource id
     * @param clientId      the client id
     * @param msg           the msg
     * @param resArr        the res arr
     * @param pos           the pos
     */
    void handleMessage(long transactionId, String appName, String group, String resourceId, String clientId,
                       BeginMessage msg, AbstractResultMessage[] resArr, int pos);

    /**
     * handle BranchCommitResultMessage
     *
     * @param transactionId the transaction id
     * @param appName       the app name
     * @param group         the group
     * @param resourceId    the resource id
     * @param clientId      the client id
     * @param msg           the msg
     * @param resArr        the res arr
     * @param pos           the pos
     */
    void handleMessage(long transactionId, String appName, String group, String resourceId, String clientId,
                       BranchCommitResultMessage msg, AbstractResultMessage[] resArr, int pos);

    /**
     * handle BranchRollbackResultMessage
     *
     * @param transactionId the transaction id
     * @param appName       the app name
     * @param group         the group
     * @param resourceId    the resource id
     * @param clientId      the client id
     * @param msg           the msg
     * @param resArr        the res arr
     * @param pos           the pos
     */
    void handleMessage(long transactionId, String appName, String group, String resourceId, String clientId,
                       BranchRollbackResultMessage msg, AbstractResultMessage[] resArr, int pos);

    /**
     * handle GlobalCommitMessage
     *
     * @param transactionId the transaction id
     * @param appName       the app name
     * @param group         the group
     * @param resourceId    the resource id
     * @param clientId      the client id
     * @param msg           the msg
     * @param resArr        the res arr
     * @param pos           the pos
     */
    void handleMessage(long transactionId, String appName, String group, String resourceId, String clientId,
                       GlobalCommitMessage msg, AbstractResultMessage[] resArr, int pos);

    /**
     * handle GlobalRollbackMessage
     *
     * @param transactionId the transaction id
     * @param appName       the app name
     * @param group         the group
     * @param resourceId    the resource id
     * @param clientId      the client id
     * @param msg           the msg
     * @param resArr        the res arr
     * @param pos           the pos
     */
    void handleMessage(long transactionId, String appName, String group, String resourceId, String clientId,
                       GlobalRollbackMessage msg, AbstractResultMessage[] resArr, int pos);
    /**
     * handle RegisterMessage
     *
     * @param transactionId the transaction id
     * @param appName       the app name
     * @param group         the group
     * @param resourceId    the resource id
     * @param clientId      the client id
     * @param msg           the msg
     * @param resArr        the res arr
     * @param pos           the pos
     */
    void handleMessage(long transactionId, String appName, String group, String resourceId, String clientId,
            RegisterMessage msg, AbstractResultMessage[] resArr, int pos);

    /**
     * handle ReportStatusMessage
     *
     * @param transactionId the transaction id
     * @param appName       the app name
     * @param group         the group
     * @param resourceId    the resource id
     * @param clientId      the client id
     * @param msg           the msg
     * @param resArr        the res arr
     * @param pos           the pos
     */
    void handleMessage(long transactionId, String appName, String group, String resourceId, String clientId,
            ReportStatusMessage msg, AbstractResultMessage[] resArr, int pos);

    /**
     * handle BeginRetryBranchMessage
     *
     * @param transactionId the transaction id
     * @param appName       the app name
     * @param group         the group
     * @param resourceId    the resource id
     * @param clientId      the client id
     * @param msg           the msg
     * @param resArr        the res arr
     * @param pos           the pos
     */
	void handleMessage(long transactionId, String appName, String group, String resourceId, String clientId, BeginRetryBranchMessage msg,
			AbstractResultMessage[] resArr, int pos);

    /**
     * handle ReportUdataMessage.
     *
     * @param transactionId the transaction id
     * @param appName       the app name
     * @param group         the group
     * @param resourceId    the resource id
     * @param clientId      the client id
     * @param msg           the msg
     * @param resArr        the res arr
     * @param pos           the pos
     */
    void handleMessage(long transactionId, String appName, String group, String resourceId, String clientId,
            ReportUdataMessage msg, AbstractResultMessage[] resArr, int pos);

    /**
     * handle TxcMergeMessage
     *
     * @param transactionId the transaction id
     * @param appName       the app name
     * @param group         the group
     * @param resourceId    the resource id
     * @param clientId      the client id
     * @param msg           the msg
     * @param resArr        the res arr
     * @param pos           the pos
     */
    void handleMessage(long transactionId, String appName, String group, String resourceId, String clientId,
                       TxcMergeMessage msg, AbstractResultMessage[] resArr, int pos);

    /**
     * handle QueryLockMessage
     *
     * @param transactionId the transaction id
     * @param appName       the app name
     * @param group         the group
     * @param resourceId    the resource id
     * @param clientId      the client id
     * @param msg           the msg
     * @param resArr        the res arr
     * @param pos           the pos
     */
    void handleMessage(long transactionId, String appName, String group, String resourceId, String clientId,
                       QueryLockMessage msg, AbstractResultMessage[] resArr, int pos);
    /**
     * handle RedressMessage
     *
     * @param transactionId the transaction id
     * @param appName       the app name
     * @param group         the group
     * @param resourceId    the resource id
     * @param clientId      the client id
     * @param msg           the msg
     * @param resArr        the res arr
     * @param pos           the pos
     */
    void handleMessage(long transactionId, String appName, String group, String resourceId, String clientId,
            RedressMessage msg, AbstractResultMessage[] resArr, int pos);
}
