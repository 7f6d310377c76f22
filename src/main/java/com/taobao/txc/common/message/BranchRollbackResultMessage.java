/*
 * Reports the outcome of a rollback as the base result and msg followed by the 8-byte tranId and
 * branchId, which identify the branch the answer belongs to. handleMessage passes it to the
 * handler's BranchRollbackResultMessage overload.
 */
package com.taobao.txc.common.message;

import io.netty.buffer.ByteBuf;

/**
 * RM to server: outcome of a BranchRollbackMessage.
 */
public class BranchRollbackResultMessage extends AbstractResultMessage {
    private long tranId;
    private long branchId;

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

    @Override
    protected void doEncode(ByteBuf out) {
        super.doEncode(out);
        // tranId comes before branchId in both directions; both are longs, so a mismatch would
        // decode without error but with the ids swapped.
        out.writeLong(tranId);
        out.writeLong(branchId);
    }

    @Override
    protected void doDecode(ByteBuf in) {
        super.doDecode(in);
        tranId = in.readLong();
        branchId = in.readLong();
    }

    @Override
    public void handleMessage(long transactionId, String appName, String group, String resourceId, String clientId,
                              TxcMsgHandler handler, AbstractResultMessage[] resArr, int pos) {
        handler.handleMessage(transactionId, appName, group, resourceId, clientId, this, resArr, pos);
    }
}
