package com.taobao.txc.common.message;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

/**
 * TxcCodec
 */
public interface TxcCodec {

    /**
     * Gets type code.
     */
    short getTypeCode();

    /**
     * Sets channel handler context.
     */
    void setChannelHandlerContext(ChannelHandlerContext channelHandlerContext);

    /**
     * Encode byte [ ].
     */
    byte[] encode();

    /**
     * Decode boolean.
     */
    boolean decode(ByteBuf in);
}
