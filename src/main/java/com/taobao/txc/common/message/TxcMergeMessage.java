package com.taobao.txc.common.message;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

/**
 * Several requests to one server sent as one: msgs[i] was queued under the rpc id msgIds[i]. The
 * server answers with a TxcMergeResultMessage holding the results in the same order. Only the
 * bodies travel; the ids stay with the sender.
 */
public class TxcMergeMessage extends TxcMessage implements MergeMessage {
    /**
     * Public and mutable. Callers must add to msgs and msgIds together to keep the indexes
     * aligned.
     */
    public List<TxcMessage> msgs = new ArrayList<TxcMessage>();
    /**
     * Never encoded. After decode on the server this list is empty, so results are matched to ids
     * by position on the sending side.
     */
    public List<Long> msgIds = new ArrayList<Long>();

    @Override
    protected void doEncode(ByteBuf out) {
        writeMessages(out, msgs);
    }

    @Override
    protected void doDecode(ByteBuf in) {
        msgs = readMessages(in);
    }

    @Override
    public void handleMessage(long transactionId, String appName, String group, String resourceId, String clientId,
                              TxcMsgHandler handler, AbstractResultMessage[] resArr, int pos) {
        handler.handleMessage(transactionId, appName, group, resourceId, clientId, this, resArr, pos);
    }
}
