/*
 * Turns RpcMessage objects into length-prefixed binary frames and back. A frame split across TCP
 * reads is decoded only once all its bytes have arrived. encode writes the fixed 17-byte header
 * and then the body from TxcCodec. decode peeks at the header, waits for the full body, then
 * builds the TxcMessage for the type code and binds it to the channel context.
 */
package com.taobao.txc.rpc.impl;

import com.taobao.txc.common.message.TxcCodec;
import com.taobao.txc.common.message.TxcMessage;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageCodec;
import io.netty.handler.codec.CorruptedFrameException;

import java.util.List;

/**
 * Frame: short magic 0xdada | byte flag (1 request, 2 heartbeat) | short type code | long id |
 * int body length | body (TxcCodec.encode). Heartbeat frames have type 0 and no body and decode to
 * HeartbeatMessage.PING (request) or PONG.
 */
public class TxcMessageCodec extends ByteToMessageCodec<RpcMessage> {
    private static final short MAGIC = (short) 0xdada;
    /**
     * 2 magic + 1 flag + 2 type + 8 id + 4 length = 17 bytes.
     */
    private static final int HEAD_LENGTH = 17;
    private static final int FLAG_REQUEST = 1;
    private static final int FLAG_HEARTBEAT = 2;

    @Override
    protected void encode(ChannelHandlerContext ctx, RpcMessage msg, ByteBuf out) {
        out.writeShort(MAGIC);
        // A heartbeat request gives flag 3, a PONG gives 2, and an ordinary response gives 0.
        out.writeByte((msg.isRequest() ? FLAG_REQUEST : 0) | (msg.isHeartbeat() ? FLAG_HEARTBEAT : 0));
        if (msg.isHeartbeat()) {
            out.writeShort(0);
            out.writeLong(msg.getId());
            out.writeInt(0);
            return;
        }
        // Every non-heartbeat body must implement TxcCodec, or this cast fails.
        TxcCodec body = (TxcCodec) msg.getBody();
        byte[] bytes = body.encode();
        out.writeShort(body.getTypeCode());
        out.writeLong(msg.getId());
        out.writeInt(bytes.length);
        out.writeBytes(bytes);
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        if (in.readableBytes() < HEAD_LENGTH) {
            return;
        }
        int start = in.readerIndex();
        // getShort peeks without moving the reader index, so a partial frame stays untouched for
        // the next call.
        if (in.getShort(start) != MAGIC) {
            throw new CorruptedFrameException("bad magic " + in.getShort(start));
        }
        // The length sits at offset 13 (2+1+2+8). Example: a 40-byte body needs 57 readable bytes;
        // until then decode returns without reading and is called again when more data arrives.
        int length = in.getInt(start + 13);
        if (in.readableBytes() < HEAD_LENGTH + length) {
            return;
        }
        in.skipBytes(2);
        byte flag = in.readByte();
        short typeCode = in.readShort();
        RpcMessage msg = new RpcMessage();
        msg.setId(in.readLong());
        // Skips the length, which was already read by the peek above.
        in.skipBytes(4);
        msg.setRequest((flag & FLAG_REQUEST) != 0);
        msg.setHeartbeat((flag & FLAG_HEARTBEAT) != 0);
        ByteBuf body = in.readSlice(length);
        if (msg.isHeartbeat()) {
            msg.setBody(msg.isRequest() ? HeartbeatMessage.PING : HeartbeatMessage.PONG);
        } else {
            TxcMessage txcMessage = TxcMessage.getMsgInstanceByCode(typeCode);
            if (!txcMessage.decode(body)) {
                throw new CorruptedFrameException("short body for " + txcMessage.getClass().getSimpleName());
            }
            txcMessage.setChannelHandlerContext(ctx);
            msg.setBody(txcMessage);
        }
        out.add(msg);
    }
}
