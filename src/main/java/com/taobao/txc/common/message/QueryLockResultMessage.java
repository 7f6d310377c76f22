package com.taobao.txc.common.message;

import io.netty.buffer.ByteBuf;

/**
 * Answer to QueryLockMessage; not OK when a row is locked by another transaction.
 */
public class QueryLockResultMessage extends AbstractResultMessage {
    @Override
    protected void doEncode(ByteBuf out) {
        super.doEncode(out);
    }

    @Override
    protected void doDecode(ByteBuf in) {
        super.doDecode(in);
    }
}
