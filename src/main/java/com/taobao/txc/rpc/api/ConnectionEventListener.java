/*
 * Single-method callback that receives a ConnectionEvent.
 */
package com.taobao.txc.rpc.api;

public interface ConnectionEventListener {

    void onEvent(ConnectionEvent ce);
}
