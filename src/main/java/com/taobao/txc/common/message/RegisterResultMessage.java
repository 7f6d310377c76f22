/*
 * Puts the 8-byte branchId after the base result and msg; if that trailing long is missing,
 * branchId stays 0 and decode returns false.
 */
package com.taobao.txc.common.message;

import io.netty.buffer.ByteBuf;

/**
 * Answer to RegisterMessage: the new branch id.
 */
public class RegisterResultMessage extends AbstractResultMessage {
    private long branchId;

    public long getBranchId() {
        return branchId;
    }

    public void setBranchId(long branchId) {
        this.branchId = branchId;
    }

    @Override
    protected void doEncode(ByteBuf out) {
        super.doEncode(out);
        out.writeLong(branchId);
    }

    @Override
    protected void doDecode(ByteBuf in) {
        super.doDecode(in);
        branchId = in.readLong();
    }
}
