package com.taobao.txc.common.message;

import io.netty.buffer.ByteBuf;

/**
 * Answer to ReportUdataMessage.
 */
public class ReportUdataResultMessage extends AbstractResultMessage {
    @Override
    protected void doEncode(ByteBuf out) {
        super.doEncode(out);
    }

    @Override
    protected void doDecode(ByteBuf in) {
        super.doDecode(in);
    }
}
