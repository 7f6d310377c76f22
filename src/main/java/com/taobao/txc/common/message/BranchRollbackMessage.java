/*
 * Carries the rollback of a single branch: serverAddr, the 8-byte tranId and branchId, the dbName
 * and udata strings, then commitMode and isDelLock as one byte each, decoded in the same order.
 * Like BranchCommitMessage it has no handleMessage override, so dispatching it reaches the
 * throwing base method.
 */
package com.taobao.txc.common.message;

import io.netty.buffer.ByteBuf;

/**
 * Server to RM: roll back one branch; isDelLock is 1 when the RM may drop its locks.
 */
public class BranchRollbackMessage extends TxcMessage {
    private String serverAddr;
    private long tranId;
    private long branchId;
    private String dbName;
    private String udata;
    private byte commitMode;
    /**
     * A raw byte, and this class does not check its value.
     */
    private byte isDelLock;

    public String getServerAddr() {
        return serverAddr;
    }

    public void setServerAddr(String serverAddr) {
        this.serverAddr = serverAddr;
    }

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

    public byte getIsDelLock() {
        return isDelLock;
    }

    public void setIsDelLock(byte isDelLock) {
        this.isDelLock = isDelLock;
    }

    @Override
    protected void doEncode(ByteBuf out) {
        writeString(out, serverAddr);
        out.writeLong(tranId);
        out.writeLong(branchId);
        writeString(out, dbName);
        writeString(out, udata);
        // The two trailing bytes must keep their order in both methods. Swapping them in only one
        // would silently exchange commitMode and isDelLock, because both are single bytes and no
        // length check catches the change.
        out.writeByte(commitMode);
        out.writeByte(isDelLock);
    }

    @Override
    protected void doDecode(ByteBuf in) {
        serverAddr = readString(in);
        tranId = in.readLong();
        branchId = in.readLong();
        dbName = readString(in);
        udata = readString(in);
        commitMode = in.readByte();
        isDelLock = in.readByte();
    }
}
