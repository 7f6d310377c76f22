/*
 * Carries the server's accept flag and version string in answer to a channel registration.
 */
package com.taobao.txc.rpc.impl;

import com.taobao.txc.common.message.TxcMessage;

import io.netty.buffer.ByteBuf;

/**
 * Server's answer to a channel registration (RM or TM): accepted or not, and the server version.
 */
public class RegisterRmResultMessage extends TxcMessage {
    private boolean result;
    private String version;

    public boolean isResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Encodes result as one boolean, then version; doDecode must read them in this same order.
     */
    @Override
    protected void doEncode(ByteBuf out) {
        out.writeBoolean(result);
        writeString(out, version);
    }

    @Override
    protected void doDecode(ByteBuf in) {
        // Reads back in the same order doEncode wrote.
        result = in.readBoolean();
        version = readString(in);
    }
}
