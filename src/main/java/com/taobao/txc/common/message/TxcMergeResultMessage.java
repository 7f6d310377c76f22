/*
 * Carries the base result and msg, then the answers as nested bodies written by writeMessages; a
 * null entry stays null after the round trip.
 */
package com.taobao.txc.common.message;

import io.netty.buffer.ByteBuf;

import java.util.Arrays;
import java.util.List;

/**
 * The results of a TxcMergeMessage, msgs[i] answering its i-th request.
 */
public class TxcMergeResultMessage extends AbstractResultMessage {
    private AbstractResultMessage[] msgs;

    public AbstractResultMessage[] getMsgs() {
        return msgs;
    }

    public void setMsgs(AbstractResultMessage[] msgs) {
        this.msgs = msgs;
    }

    @Override
    protected void doEncode(ByteBuf out) {
        super.doEncode(out);
        writeMessages(out, Arrays.asList(msgs));
    }

    @Override
    protected void doDecode(ByteBuf in) {
        super.doDecode(in);
        List<TxcMessage> list = readMessages(in);
        // Every decoded entry must be an AbstractResultMessage; a request type in the list makes
        // toArray throw ArrayStoreException.
        msgs = list.toArray(new AbstractResultMessage[list.size()]);
    }
}
