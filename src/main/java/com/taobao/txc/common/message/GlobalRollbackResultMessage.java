package com.taobao.txc.common.message;

import io.netty.buffer.ByteBuf;

/**
 * Answer to GlobalRollbackMessage, sent once every branch answered.
 */
public class GlobalRollbackResultMessage extends AbstractResultMessage {
    @Override
    protected void doEncode(ByteBuf out) {
        super.doEncode(out);
    }

    @Override
    protected void doDecode(ByteBuf in) {
        super.doDecode(in);
    }
}
