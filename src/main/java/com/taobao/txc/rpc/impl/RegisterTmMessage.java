/*
 * Encodes a TM channel registration field by field for the server. doEncode and doDecode must keep
 * the same order: app name, vgroup, client type, instance count and instances, access key, digest.
 * The count distinguishes a null instance set from an empty one.
 */
package com.taobao.txc.rpc.impl;

import com.taobao.txc.common.message.TxcMessage;

import io.netty.buffer.ByteBuf;

import java.util.HashSet;
import java.util.Set;

/**
 * First request on a transaction manager's channel: app, vgroup, client type, the annotated methods
 * (may be null), the access key and the digest signing "appName,vgroup" with the secret key. The
 * server answers with a RegisterRmResultMessage.
 */
public class RegisterTmMessage extends TxcMessage {
    private String appName;
    private String vgroup;
    private int clientType;
    private Set<String> txcInsts;
    private String accessKey;
    private String digest;

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setVgroup(String vgroup) {
        this.vgroup = vgroup;
    }

    public void setClientType(int clientType) {
        this.clientType = clientType;
    }

    public void setTxcInsts(Set<String> txcInsts) {
        this.txcInsts = txcInsts;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public void setDigest(String digest) {
        this.digest = digest;
    }

    /**
     * Any field added must be written and read at the same position in both methods.
     */
    @Override
    protected void doEncode(ByteBuf out) {
        writeString(out, appName);
        writeString(out, vgroup);
        out.writeInt(clientType);
        // -1 marks a null set and 0 an empty one; e.g. {"a","b"} writes 2 followed by the two
        // strings.
        out.writeInt(txcInsts == null ? -1 : txcInsts.size());
        if (txcInsts != null) {
            for (String inst : txcInsts) {
                writeString(out, inst);
            }
        }
        writeString(out, accessKey);
        writeString(out, digest);
    }

    @Override
    protected void doDecode(ByteBuf in) {
        appName = readString(in);
        vgroup = readString(in);
        clientType = in.readInt();
        int n = in.readInt();
        // For n < 0 the set stays null and the loop does not run, so null survives the round trip.
        txcInsts = n < 0 ? null : new HashSet<String>();
        for (int i = 0; i < n; i++) {
            txcInsts.add(readString(in));
        }
        // Read after the instances, matching the write order.
        accessKey = readString(in);
        digest = readString(in);
    }
}
