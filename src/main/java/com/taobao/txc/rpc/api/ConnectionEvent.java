package com.taobao.txc.rpc.api;

/**
 * A change of a connection's state, as told to a ConnectionEventListener.
 */
public class ConnectionEvent {
}
