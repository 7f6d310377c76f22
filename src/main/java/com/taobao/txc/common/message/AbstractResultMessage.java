/*
 * Holds the result and message that open every answer body: subclasses call super.doEncode and
 * super.doDecode first, so the 4-byte result and the length-prefixed msg always lead the body.
 */
package com.taobao.txc.common.message;

import io.netty.buffer.ByteBuf;

/**
 * Base of every answer: a ResultCode value and an optional message.
 */
public abstract class AbstractResultMessage extends TxcMessage {
    /**
     * Defaults to 0, which matches no ResultCode value until a setter runs.
     */
    private int result;
    private String msg;

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    @Override
    protected void doEncode(ByteBuf out) {
        out.writeInt(result);
        writeString(out, msg);
    }

    @Override
    protected void doDecode(ByteBuf in) {
        result = in.readInt();
        msg = readString(in);
    }
}
