/*
 * Sends a retry-branch registration as an 8-byte tranId, the dbName, sql and appName strings, then
 * commitMode as one byte. doDecode mirrors that order exactly, so a new field must go in at the
 * same position in both methods.
 */
package com.taobao.txc.common.message;

import io.netty.buffer.ByteBuf;

/**
 * RT RM to server: registers a retry branch whose SQL the server sends back at commit.
 */
public class BeginRetryBranchMessage extends TxcMessage {
    private long tranId;
    private String dbName;
    private String sql;
    private String appName;
    /**
     * Travels as a raw single byte; this class does not check its value.
     */
    private byte commitMode;

    public long getTranId() {
        return tranId;
    }

    public void setTranId(long tranId) {
        this.tranId = tranId;
    }

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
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
        writeString(out, dbName);
        writeString(out, sql);
        writeString(out, appName);
        out.writeByte(commitMode);
    }

    @Override
    protected void doDecode(ByteBuf in) {
        tranId = in.readLong();
        dbName = readString(in);
        sql = readString(in);
        appName = readString(in);
        commitMode = in.readByte();
    }

    /**
     * Dispatches to the handler overload that takes BeginRetryBranchMessage, as the other request
     * messages do, instead of the base method that throws.
     */
    @Override
    public void handleMessage(long transactionId, String appName, String group, String resourceId, String clientId,
                              TxcMsgHandler handler, AbstractResultMessage[] resArr, int pos) {
        handler.handleMessage(transactionId, appName, group, resourceId, clientId, this, resArr, pos);
    }
}
