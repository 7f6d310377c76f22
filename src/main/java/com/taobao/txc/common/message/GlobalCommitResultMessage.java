package com.taobao.txc.common.message;

import io.netty.buffer.ByteBuf;

/**
 * Answer to GlobalCommitMessage, sent once every branch answered.
 */
public class GlobalCommitResultMessage extends AbstractResultMessage {
    @Override
    protected void doEncode(ByteBuf out) {
        super.doEncode(out);
    }

    @Override
    protected void doDecode(ByteBuf in) {
        super.doDecode(in);
    }
}
