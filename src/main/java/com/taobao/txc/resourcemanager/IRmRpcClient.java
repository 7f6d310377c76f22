package com.taobao.txc.resourcemanager;

import com.taobao.txc.rpc.api.ClientMessageListener;

public interface IRmRpcClient {
    void init();

    void setClientMessageListener(ClientMessageListener messageListener);

    /**
     * Sends msg as the response for the given transaction and application.
     */
    void sendResponse(long transactionId, String applicationId, Object msg);
}
