/*
 * The body is the 8-byte tranId alone, big-endian as ByteBuf writes by default, so a complete body
 * is exactly 8 bytes and a shorter one makes decode return false. handleMessage routes it to the
 * GlobalCommitMessage overload.
 */
package com.taobao.txc.common.message;

import io.netty.buffer.ByteBuf;

/**
 * TM to the server named in the xid: commit every branch of the transaction.
 */
public class GlobalCommitMessage extends TxcMessage {
    private long tranId;

    public long getTranId() {
        return tranId;
    }

    public void setTranId(long tranId) {
        this.tranId = tranId;
    }

    @Override
    protected void doEncode(ByteBuf out) {
        out.writeLong(tranId);
    }

    @Override
    protected void doDecode(ByteBuf in) {
        tranId = in.readLong();
    }

    @Override
    public void handleMessage(long transactionId, String appName, String group, String resourceId, String clientId,
                              TxcMsgHandler handler, AbstractResultMessage[] resArr, int pos) {
        handler.handleMessage(transactionId, appName, group, resourceId, clientId, this, resArr, pos);
    }
}
