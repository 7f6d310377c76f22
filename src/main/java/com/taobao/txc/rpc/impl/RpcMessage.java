package com.taobao.txc.rpc.impl;

/**
 * One frame above the codec: the id pairs a response with its request; the body is a TxcMessage,
 * or HeartbeatMessage.PING / PONG when heartbeat is set.
 */
public class RpcMessage {
    private long id;
    private boolean request;
    private boolean heartbeat;
    private Object body;

    /**
     * Used by the decoder, which sets each field.
     */
    public RpcMessage() {
    }

    public RpcMessage(long id, Object body, boolean request) {
        this.id = id;
        this.body = body;
        this.request = request;
        // Derived from the body, so senders never set it; the codec writes it as the heartbeat
        // flag.
        this.heartbeat = body instanceof HeartbeatMessage;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isRequest() {
        return request;
    }

    public void setRequest(boolean request) {
        this.request = request;
    }

    public boolean isHeartbeat() {
        return heartbeat;
    }

    public void setHeartbeat(boolean heartbeat) {
        this.heartbeat = heartbeat;
    }

    public Object getBody() {
        return body;
    }

    public void setBody(Object body) {
        this.body = body;
    }

    @Override
    public String toString() {
        return "RpcMessage{id=" + id + ", request=" + request + ", body=" + body + "}";
    }
}
