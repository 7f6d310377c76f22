package com.taobao.txc.rpc.impl;

import com.taobao.txc.common.message.TxcMessage;

import io.netty.buffer.ByteBuf;

/**
 * First request on a resource manager's channel: the db keys ("k1,k2") or customer keys it serves,
 * its app name and its commit mode. The server routes branch calls for those keys to this channel.
 */
public class RegisterRmMessage extends TxcMessage {
    private String dbKeys;
    private String appName;
    private short type;

    public RegisterRmMessage() {
    }

    /**
     * dbKeys is a comma list, e.g. "k1,k2". appName stays null and type 0 unless they are set.
     */
    public RegisterRmMessage(String dbKeys) {
        this.dbKeys = dbKeys;
    }

    public String getDbKeys() {
        return dbKeys;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setType(short type) {
        this.type = type;
    }

    @Override
    protected void doEncode(ByteBuf out) {
        // Field order is the wire format: dbKeys, appName, then a 2-byte type. doDecode must read
        // in the same order.
        writeString(out, dbKeys);
        writeString(out, appName);
        out.writeShort(type);
    }

    @Override
    protected void doDecode(ByteBuf in) {
        dbKeys = readString(in);
        appName = readString(in);
        type = in.readShort();
    }
}
