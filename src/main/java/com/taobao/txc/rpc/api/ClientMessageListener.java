/*
 * Callback for a message carrying its id, a database name and a response.
 */
package com.taobao.txc.rpc.api;

public interface ClientMessageListener {
    void onMessage(long msgId, String database, Object response);
}
