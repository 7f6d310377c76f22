/*
 * Adds the xid string after the base result and msg; a null xid is written as length -1 and reads
 * back as null, distinct from an empty xid.
 */
package com.taobao.txc.common.message;

import io.netty.buffer.ByteBuf;

/**
 * Answer to BeginMessage: the xid "ip:port:tranId" of the new transaction.
 */
public class BeginResultMessage extends AbstractResultMessage {
    private String xid;

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    @Override
    protected void doEncode(ByteBuf out) {
        super.doEncode(out);
        writeString(out, xid);
    }

    @Override
    protected void doDecode(ByteBuf in) {
        super.doDecode(in);
        xid = readString(in);
    }
}
