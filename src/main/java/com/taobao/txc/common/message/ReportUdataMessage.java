/*
 * Sends a branch's user data as the 8-byte tranId and branchId, then the key and udata strings:
 * the layout of ReportStatusMessage without its success byte. handleMessage routes it to the
 * ReportUdataMessage overload.
 */
package com.taobao.txc.common.message;

import io.netty.buffer.ByteBuf;

/**
 * RM to server: user data of a branch, handed back in its phase-two message.
 */
public class ReportUdataMessage extends TxcMessage {
    private long tranId;
    private long branchId;
    private String key;
    private String udata;

    public long getTranId() {
        return tranId;
    }

    public void setTranId(long tranId) {
        this.tranId = tranId;
    }

    public long getBranchId() {
        return branchId;
    }

    public void setBranchId(long branchId) {
        this.branchId = branchId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getUdata() {
        return udata;
    }

    public void setUdata(String udata) {
        this.udata = udata;
    }

    @Override
    protected void doEncode(ByteBuf out) {
        out.writeLong(tranId);
        out.writeLong(branchId);
        writeString(out, key);
        // With key null and udata "x", the body is 8 + 8 + 4 + (4 + 1) = 25 bytes.
        writeString(out, udata);
    }

    @Override
    protected void doDecode(ByteBuf in) {
        tranId = in.readLong();
        branchId = in.readLong();
        key = readString(in);
        udata = readString(in);
    }

    @Override
    public void handleMessage(long transactionId, String appName, String group, String resourceId, String clientId,
                              TxcMsgHandler handler, AbstractResultMessage[] resArr, int pos) {
        handler.handleMessage(transactionId, appName, group, resourceId, clientId, this, resArr, pos);
    }
}
