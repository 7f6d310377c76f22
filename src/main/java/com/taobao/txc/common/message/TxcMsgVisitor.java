package com.taobao.txc.common.message;

/**
 * The interface Txc msg visitor.
 */
public interface TxcMsgVisitor {

    /**
     * handle TxcMessage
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
                       TxcMessage msg, AbstractResultMessage[] resArr, int pos);

}
