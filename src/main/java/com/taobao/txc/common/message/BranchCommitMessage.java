/*
 * Carries a batch commit for one resource: serverAddr, the branchIds and tranIds lists, dbName,
 * udata, a one-byte commitMode and retrySql, decoded in that same order. It has no handleMessage
 * override, so the base method throws if it is dispatched to a handler.
 */
package com.taobao.txc.common.message;

import io.netty.buffer.ByteBuf;

import java.util.List;

/**
 * Server to RM: commit the branches branchIds[i] of transactions tranIds[i], all on resource
 * dbName, with the user data and retry SQL kept for them.
 */
public class BranchCommitMessage extends TxcMessage {
    private String serverAddr;
    /**
     * Paired by index with tranIds: element i of each list names one branch and its transaction,
     * so both lists need the same length and order.
     */
    private List<Long> branchIds;
    private List<Long> tranIds;
    private String dbName;
    private String udata;
    private byte commitMode;
    private String retrySql;

    public String getServerAddr() {
        return serverAddr;
    }

    public void setServerAddr(String serverAddr) {
        this.serverAddr = serverAddr;
    }

    public List<Long> getBranchIds() {
        return branchIds;
    }

    public void setBranchIds(List<Long> branchIds) {
        this.branchIds = branchIds;
    }

    public List<Long> getTranIds() {
        return tranIds;
    }

    public void setTranIds(List<Long> tranIds) {
        this.tranIds = tranIds;
    }

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public String getUdata() {
        return udata;
    }

    public void setUdata(String udata) {
        this.udata = udata;
    }

    public byte getCommitMode() {
        return commitMode;
    }

    public void setCommitMode(byte commitMode) {
        this.commitMode = commitMode;
    }

    public String getRetrySql() {
        return retrySql;
    }

    public void setRetrySql(String retrySql) {
        this.retrySql = retrySql;
    }

    @Override
    protected void doEncode(ByteBuf out) {
        writeString(out, serverAddr);
        // Each list goes out as a 4-byte count and then 8 bytes per id, so two branches take 4 +
        // 16 = 20 bytes. A null list writes count -1 and decodes as null; an empty list decodes as
        // an empty list.
        writeLongs(out, branchIds);
        writeLongs(out, tranIds);
        writeString(out, dbName);
        writeString(out, udata);
        out.writeByte(commitMode);
        writeString(out, retrySql);
    }

    @Override
    protected void doDecode(ByteBuf in) {
        serverAddr = readString(in);
        branchIds = readLongs(in);
        tranIds = readLongs(in);
        dbName = readString(in);
        udata = readString(in);
        commitMode = in.readByte();
        retrySql = readString(in);
    }
}
