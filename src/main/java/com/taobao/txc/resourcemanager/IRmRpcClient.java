package com.taobao.txc.resourcemanager;

import com.taobao.txc.rpc.api.ClientMessageListener;

public interface IRmRpcClient {
    void init();

    void setClientMessageListener(ClientMessageListener messageListener);

    /**
     * Sends msg as the response to the message msgId from serverAddress.
     */
    void sendResponse(long msgId, String serverAddress, Object msg);
}
