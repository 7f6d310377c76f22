/*
 * Sends a lock query as an 8-byte tranId followed by the key and businessKey strings, the layout
 * of RegisterMessage without its trailing commitMode byte. doDecode reads in the same order, and
 * handleMessage routes to the QueryLockMessage overload.
 */
package com.taobao.txc.common.message;

import io.netty.buffer.ByteBuf;

/**
 * RM to server: asks whether rows (businessKey, as in RegisterMessage) of resource key are free of
 * other transactions' locks.
 */
public class QueryLockMessage extends TxcMessage {
    private long tranId;
    private String key;
    /**
     * May be null, which travels as length -1 and decodes back to null; its format follows
     * RegisterMessage's businessKey.
     */
    private String businessKey;

    public long getTranId() {
        return tranId;
    }

    public void setTranId(long tranId) {
        this.tranId = tranId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    @Override
    protected void doEncode(ByteBuf out) {
        out.writeLong(tranId);
        writeString(out, key);
        writeString(out, businessKey);
    }

    @Override
    protected void doDecode(ByteBuf in) {
        tranId = in.readLong();
        key = readString(in);
        businessKey = readString(in);
    }

    @Override
    public void handleMessage(long transactionId, String appName, String group, String resourceId, String clientId,
                              TxcMsgHandler handler, AbstractResultMessage[] resArr, int pos) {
        handler.handleMessage(transactionId, appName, group, resourceId, clientId, this, resArr, pos);
    }
}
