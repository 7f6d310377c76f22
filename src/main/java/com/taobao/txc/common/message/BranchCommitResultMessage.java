/*
 * Reports the outcome of a batch commit: the base result and msg, then the branchIds and tranIds
 * lists in the same length-prefixed form as BranchCommitMessage, paired by index. handleMessage
 * passes it to the handler's BranchCommitResultMessage overload.
 */
package com.taobao.txc.common.message;

import io.netty.buffer.ByteBuf;

import java.util.List;

/**
 * RM to server: outcome of a BranchCommitMessage.
 */
public class BranchCommitResultMessage extends AbstractResultMessage {
    private List<Long> branchIds;
    private List<Long> tranIds;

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

    @Override
    protected void doEncode(ByteBuf out) {
        // The base fields must come first here and in doDecode, because the reader takes them from
        // the start of the body.
        super.doEncode(out);
        writeLongs(out, branchIds);
        writeLongs(out, tranIds);
    }

    @Override
    protected void doDecode(ByteBuf in) {
        super.doDecode(in);
        branchIds = readLongs(in);
        tranIds = readLongs(in);
    }

    @Override
    public void handleMessage(long transactionId, String appName, String group, String resourceId, String clientId,
                              TxcMsgHandler handler, AbstractResultMessage[] resArr, int pos) {
        handler.handleMessage(transactionId, appName, group, resourceId, clientId, this, resArr, pos);
    }
}
