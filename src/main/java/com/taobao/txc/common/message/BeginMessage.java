/*
 * Carries a global-transaction start request as an 8-byte timeout followed by the appName and
 * txcInst strings. doDecode reads in the same order doEncode writes, because the body has no field
 * tags.
 */
package com.taobao.txc.common.message;

import io.netty.buffer.ByteBuf;

/**
 * TM to server: starts a global transaction; appName is the label the TM passes as group, txcInst
 * the method that began it, timeout in milliseconds.
 */
public class BeginMessage extends TxcMessage {
    private long timeout;
    private String appName;
    private String txcInst;

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getTxcInst() {
        return txcInst;
    }

    public void setTxcInst(String txcInst) {
        this.txcInst = txcInst;
    }

    @Override
    protected void doEncode(ByteBuf out) {
        out.writeLong(timeout);
        writeString(out, appName);
        writeString(out, txcInst);
    }

    @Override
    protected void doDecode(ByteBuf in) {
        timeout = in.readLong();
        appName = readString(in);
        txcInst = readString(in);
    }

    /**
     * Passing this with its static type BeginMessage makes the compiler pick the handler's
     * BeginMessage overload; without this override the base method runs and throws. All other
     * arguments pass through unchanged.
     */
    @Override
    public void handleMessage(long transactionId, String appName, String group, String resourceId, String clientId,
                              TxcMsgHandler handler, AbstractResultMessage[] resArr, int pos) {
        handler.handleMessage(transactionId, appName, group, resourceId, clientId, this, resArr, pos);
    }
}
