/*
 * Reports a branch's phase-one outcome as the 8-byte tranId and branchId, one byte for success,
 * then the key and udata strings. doDecode reads in the same order, and handleMessage routes it to
 * the ReportStatusMessage overload.
 */
package com.taobao.txc.common.message;

import io.netty.buffer.ByteBuf;

/**
 * RM to server: the phase-one outcome of a branch, with optional user data.
 */
public class ReportStatusMessage extends TxcMessage {
    private long tranId;
    private long branchId;
    private boolean success;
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

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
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
        // writeBoolean writes one byte, 1 for true and 0 for false; readBoolean treats any nonzero
        // byte as true.
        out.writeBoolean(success);
        writeString(out, key);
        // udata may be null and is then sent as length -1, so a report without user data keeps the
        // same layout.
        writeString(out, udata);
    }

    @Override
    protected void doDecode(ByteBuf in) {
        tranId = in.readLong();
        branchId = in.readLong();
        success = in.readBoolean();
        key = readString(in);
        udata = readString(in);
    }

    @Override
    public void handleMessage(long transactionId, String appName, String group, String resourceId, String clientId,
                              TxcMsgHandler handler, AbstractResultMessage[] resArr, int pos) {
        handler.handleMessage(transactionId, appName, group, resourceId, clientId, this, resArr, pos);
    }
}
