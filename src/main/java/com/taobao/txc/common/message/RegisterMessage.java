/*
 * Registers a branch as an 8-byte tranId, the key and businessKey strings, then a one-byte
 * commitMode, and doDecode reads them in the same order. RegisterResultMessage carries the branch
 * id back, and handleMessage routes this message to the RegisterMessage overload.
 */
package com.taobao.txc.common.message;

import io.netty.buffer.ByteBuf;

/**
 * RM to server: registers a branch of the transaction on resource key (db name or MT branch name),
 * locking the rows named in businessKey ("table:pk1,pk2;table2:pk3", or null).
 */
public class RegisterMessage extends TxcMessage {
    private long tranId;
    private String key;
    /**
     * Written through writeString, so its length prefix counts UTF-8 bytes: "t:1,2" is 5 bytes and
     * takes 4 + 5 = 9 bytes on the wire, while null takes only the 4-byte -1.
     */
    private String businessKey;
    private byte commitMode;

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

    public byte getCommitMode() {
        return commitMode;
    }

    public void setCommitMode(byte commitMode) {
        this.commitMode = commitMode;
    }

    @Override
    protected void doEncode(ByteBuf out) {
        out.writeLong(tranId);
        writeString(out, key);
        writeString(out, businessKey);
        out.writeByte(commitMode);
    }

    @Override
    protected void doDecode(ByteBuf in) {
        tranId = in.readLong();
        key = readString(in);
        businessKey = readString(in);
        commitMode = in.readByte();
    }

    @Override
    public void handleMessage(long transactionId, String appName, String group, String resourceId, String clientId,
                              TxcMsgHandler handler, AbstractResultMessage[] resArr, int pos) {
        handler.handleMessage(transactionId, appName, group, resourceId, clientId, this, resArr, pos);
    }
}
