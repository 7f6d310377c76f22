/*
 * Tests TxcMessageCodec with Netty's EmbeddedChannel. encode() pushes an RpcMessage out through a
 * channel holding only the codec to get its frame, and decode() or roundTrip() feed that frame
 * into a fresh channel and read back the decoded RpcMessage. fill() sets every field by reflection
 * so the round trip has data to lose, and the comparison goes through toString. The heartbeat test
 * puts the codec in front of an RpcEndpoint, so replies leave as encoded frames and are decoded
 * again to be checked.
 */
package com.taobao.txc.rpc.impl;

import com.taobao.txc.common.message.AbstractResultMessage;
import com.taobao.txc.common.message.RegisterMessage;
import com.taobao.txc.common.message.RegisterResultMessage;
import com.taobao.txc.common.message.ReportStatusMessage;
import com.taobao.txc.common.message.TxcMergeMessage;
import com.taobao.txc.common.message.TxcMessage;

import io.netty.buffer.ByteBuf;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.timeout.IdleStateEvent;

import org.junit.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class TxcMessageCodecTest {

    /**
     * Every message type, each field set, goes through the frame codec and comes back equal; a
     * frame split over two reads waits for its second half.
     */
    @Test
    public void everyMessageSurvivesTheCodec() throws Exception {
        // Every type code checked: 1 to 24 and 101 to 103; each must give an instance reporting
        // that same code.
        short[] codes = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 101, 102, 103};
        for (short code : codes) {
            TxcMessage msg = fill(TxcMessage.getMsgInstanceByCode(code));
            assertEquals(code, msg.getTypeCode());
            // Id and request flag vary with the code; for example, code 2 goes out as a request
            // with id 2000 and code 3 as a response with id 3000.
            RpcMessage back = roundTrip(new RpcMessage(code * 1000L, msg, code % 2 == 0), false);
            assertEquals(code * 1000L, back.getId());
            assertEquals(code % 2 == 0, back.isRequest());
            assertEquals(msg.getClass(), back.getBody().getClass());
            // Equality is judged by text, so only fields that toString shows are compared.
            assertEquals(msg.toString(), back.getBody().toString());
        }
        // Split run: the frame reaches the decoder in two halves.
        RpcMessage split = roundTrip(new RpcMessage(7, fill(new RegisterMessage()), true), true);
        // fill() is deterministic, so a freshly filled RegisterMessage gives the expected text.
        assertEquals(fill(new RegisterMessage()).toString(), split.getBody().toString());
    }

    /**
     * Writer idle makes an endpoint send a PING (also on Netty's first idle event); a PING it
     * receives is answered with a PONG under the same id.
     */
    @Test
    public void endpointSendsAndAnswersHeartbeats() {
        // dispatch does nothing here; the test only looks at what the endpoint writes for
        // heartbeats.
        RpcEndpoint endpoint = new RpcEndpoint(null) {
            @Override
            public void dispatch(long msgId, io.netty.channel.ChannelHandlerContext ctx, Object body) {
            }
        };
        // Codec first: inbound bytes are decoded before the endpoint sees them, and what the
        // endpoint writes is encoded on the way out.
        EmbeddedChannel channel = new EmbeddedChannel(new TxcMessageCodec(), endpoint);
        // The idle event is fired by hand, since no IdleStateHandler is in the pipeline.
        channel.pipeline().fireUserEventTriggered(IdleStateEvent.FIRST_WRITER_IDLE_STATE_EVENT);
        RpcMessage ping = decode(channel.readOutbound());
        assertSame(HeartbeatMessage.PING, ping.getBody());
        assertTrue(ping.isRequest());

        channel.writeInbound(encode(new RpcMessage(99, HeartbeatMessage.PING, true)));
        RpcMessage pong = decode(channel.readOutbound());
        assertSame(HeartbeatMessage.PONG, pong.getBody());
        assertEquals(99, pong.getId());
        // Exactly one reply: nothing else is queued after the PONG.
        assertNull(channel.readOutbound());
    }

    private static RpcMessage roundTrip(RpcMessage msg, boolean split) {
        ByteBuf frame = encode(msg);
        EmbeddedChannel in = new EmbeddedChannel(new TxcMessageCodec());
        if (split) {
            // readRetainedSlice hands over the first half and advances frame's reader index, so
            // frame keeps the second half; the retain keeps the shared buffer alive once the
            // decoder releases the slice. A 40-byte frame goes in as 20 bytes, then 20.
            in.writeInbound(frame.readRetainedSlice(frame.readableBytes() / 2));
            // Half a frame yields no message yet.
            assertNull(in.readInbound());
        }
        // The rest completes the frame, and one message comes out.
        in.writeInbound(frame);
        return in.readInbound();
    }

    private static ByteBuf encode(RpcMessage msg) {
        EmbeddedChannel out = new EmbeddedChannel(new TxcMessageCodec());
        // The codec's encoder turns the message into bytes, read back as the first outbound
        // buffer.
        out.writeOutbound(msg);
        return out.readOutbound();
    }

    private static RpcMessage decode(ByteBuf frame) {
        EmbeddedChannel in = new EmbeddedChannel(new TxcMessageCodec());
        in.writeInbound(frame);
        return in.readInbound();
    }

    /**
     * Sets every field to a value differing from its default; merge bodies get two filled members.
     */
    private static TxcMessage fill(TxcMessage msg) throws Exception {
        // Merge bodies get only their member list, a filled RegisterMessage and a filled
        // ReportStatusMessage; their other fields stay as constructed.
        if (msg instanceof TxcMergeMessage) {
            ((TxcMergeMessage) msg).msgs.addAll(Arrays.asList(fill(new RegisterMessage()), fill(new ReportStatusMessage())));
            return msg;
        }
        // Walks from the concrete class up to, but not into, TxcMessage, so fields declared there
        // keep their values.
        for (Class<?> c = msg.getClass(); c != TxcMessage.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                f.setAccessible(true);
                Class<?> t = f.getType();
                // Each handled type gets a value unlike its default: a long near the upper limit,
                // a negative int and byte, text made of the field name plus non-ASCII and
                // separator characters, a two-long list, a one-element set, and a result array
                // with one filled entry and a null. Any other type gets null; for a primitive such
                // as double, that makes set throw.
                Object v = t == long.class ? (Object) (Long.MAX_VALUE - 3) : t == int.class ? (Object) (-42)
                    : t == short.class ? (Object) (short) 3 : t == byte.class ? (Object) (byte) -2
                    : t == boolean.class ? (Object) true : t == String.class ? f.getName() + " 中文,;:"
                    : t == List.class ? Arrays.asList(5L, -6L) : t == java.util.Set.class ? Collections.singleton("a.B.m()")
                    : t == AbstractResultMessage[].class ? new AbstractResultMessage[] {(AbstractResultMessage) fill(new RegisterResultMessage()), null}
                    : null;
                f.set(msg, v);
            }
        }
        return msg;
    }
}
