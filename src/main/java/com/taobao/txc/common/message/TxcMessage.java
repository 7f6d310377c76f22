/*
 * Encodes and decodes message bodies and maps each concrete body class to a short type code. The
 * class initializer fills two static tables once: CODE_TO_TYPE turns a code into a factory for an
 * empty body, and TYPE_TO_CODE serves getTypeCode. encode runs the subclass doEncode into a
 * growing buffer and returns its bytes; decode runs doDecode and turns a read past the end into
 * false. The static helpers fix the wire form of strings, long lists and nested bodies that all
 * subclasses share.
 */
package com.taobao.txc.common.message;

import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.rpc.impl.RegisterRmMessage;
import com.taobao.txc.rpc.impl.RegisterRmResultMessage;
import com.taobao.txc.rpc.impl.RegisterTmMessage;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Base of every message body on the wire. A body encodes its own fields; the type code comes from
 * the table below, which also rebuilds a body from its code. On the server a message hands itself
 * to the TxcMsgHandler overload of its own type.
 */
public abstract class TxcMessage implements TxcCodec, MergedMessage {

    /**
     * Written only in the static initializer and read afterwards; class initialization completes
     * before any method runs, so every reader sees the full tables.
     */
    private static final Map<Short, Supplier<TxcMessage>> CODE_TO_TYPE = new HashMap<Short, Supplier<TxcMessage>>();
    private static final Map<Class<?>, Short> TYPE_TO_CODE = new HashMap<Class<?>, Short>();

    static {
        register(1, BeginMessage.class, BeginMessage::new);
        register(2, BeginResultMessage.class, BeginResultMessage::new);
        register(3, GlobalCommitMessage.class, GlobalCommitMessage::new);
        register(4, GlobalCommitResultMessage.class, GlobalCommitResultMessage::new);
        register(5, GlobalRollbackMessage.class, GlobalRollbackMessage::new);
        register(6, GlobalRollbackResultMessage.class, GlobalRollbackResultMessage::new);
        register(7, RegisterMessage.class, RegisterMessage::new);
        register(8, RegisterResultMessage.class, RegisterResultMessage::new);
        register(9, ReportStatusMessage.class, ReportStatusMessage::new);
        register(10, ReportStatusResultMessage.class, ReportStatusResultMessage::new);
        register(11, ReportUdataMessage.class, ReportUdataMessage::new);
        register(12, ReportUdataResultMessage.class, ReportUdataResultMessage::new);
        register(13, QueryLockMessage.class, QueryLockMessage::new);
        register(14, QueryLockResultMessage.class, QueryLockResultMessage::new);
        register(15, BranchCommitMessage.class, BranchCommitMessage::new);
        register(16, BranchCommitResultMessage.class, BranchCommitResultMessage::new);
        register(17, BranchRollbackMessage.class, BranchRollbackMessage::new);
        register(18, BranchRollbackResultMessage.class, BranchRollbackResultMessage::new);
        register(19, BeginRetryBranchMessage.class, BeginRetryBranchMessage::new);
        register(20, BeginRetryBranchResultMessage.class, BeginRetryBranchResultMessage::new);
        register(21, RedressMessage.class, RedressMessage::new);
        register(22, RedressResultMessage.class, RedressResultMessage::new);
        // Nested bodies use type code 0 for a null entry, so 0 must never be registered.
        register(23, TxcMergeMessage.class, TxcMergeMessage::new);
        register(24, TxcMergeResultMessage.class, TxcMergeResultMessage::new);
        register(101, RegisterRmMessage.class, RegisterRmMessage::new);
        register(102, RegisterRmResultMessage.class, RegisterRmResultMessage::new);
        register(103, RegisterTmMessage.class, RegisterTmMessage::new);
    }

    /**
     * Each code and each class must appear once. A repeated code replaces the earlier factory in
     * CODE_TO_TYPE while TYPE_TO_CODE keeps both classes, so two classes would encode under one
     * code and decode as whichever was registered last.
     */
    private static void register(int code, Class<? extends TxcMessage> type, Supplier<TxcMessage> factory) {
        CODE_TO_TYPE.put((short) code, factory);
        TYPE_TO_CODE.put(type, (short) code);
    }

    /**
     * A new, empty body of the given type code, ready for decode.
     */
    public static TxcMessage getMsgInstanceByCode(short typeCode) {
        Supplier<TxcMessage> factory = CODE_TO_TYPE.get(typeCode);
        if (factory == null) {
            throw new TxcException("unknown message type code " + typeCode);
        }
        return factory.get();
    }

    /**
     * Set through setChannelHandlerContext and never written by encode; toString skips it because
     * it is declared on TxcMessage.
     */
    protected ChannelHandlerContext ctx;

    @Override
    public short getTypeCode() {
        // Looks up the exact runtime class, so an unregistered class, a subclass of a registered
        // one included, gets null, and unboxing that null to short throws NullPointerException.
        return TYPE_TO_CODE.get(getClass());
    }

    @Override
    public void setChannelHandlerContext(ChannelHandlerContext channelHandlerContext) {
        this.ctx = channelHandlerContext;
    }

    @Override
    public byte[] encode() {
        // Unpooled.buffer grows as doEncode writes, so no size is needed up front; the readable
        // bytes are then copied into an array of exact length.
        ByteBuf out = Unpooled.buffer();
        doEncode(out);
        byte[] bytes = new byte[out.readableBytes()];
        out.readBytes(bytes);
        return bytes;
    }

    /**
     * Reads the fields from a complete body; false when the body is too short.
     */
    @Override
    public boolean decode(ByteBuf in) {
        // Fields read before the short read stay set, so a false result can leave a partly filled
        // body.
        try {
            doDecode(in);
            return true;
        } catch (IndexOutOfBoundsException e) {
            return false;
        }
    }

    @Override
    public void decode(ByteBuffer byteBuffer) {
        decode(Unpooled.wrappedBuffer(byteBuffer));
    }

    protected abstract void doEncode(ByteBuf out);

    protected abstract void doDecode(ByteBuf in);

    /**
     * Calls the handler overload for this message's type; types without one are refused.
     */
    public void handleMessage(long transactionId, String appName, String group, String resourceId, String clientId,
                              TxcMsgHandler handler, AbstractResultMessage[] resArr, int pos) {
        throw new TxcException("no handler for " + getClass().getSimpleName());
    }

    protected static void writeString(ByteBuf out, String s) {
        if (s == null) {
            // -1 marks null, while an empty string writes length 0 and reads back as "", so the
            // two stay distinct. The length counts UTF-8 bytes, not chars: "é" takes 4 + 2 = 6
            // bytes.
            out.writeInt(-1);
            return;
        }
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.writeBytes(bytes);
    }

    protected static String readString(ByteBuf in) {
        int len = in.readInt();
        // Any negative length is taken as null, not only -1.
        if (len < 0) {
            return null;
        }
        byte[] bytes = new byte[len];
        in.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    protected static void writeLongs(ByteBuf out, List<Long> list) {
        if (list == null) {
            out.writeInt(-1);
            return;
        }
        out.writeInt(list.size());
        // Each element is unboxed for writeLong, so a null element throws NullPointerException.
        for (Long l : list) {
            out.writeLong(l);
        }
    }

    protected static List<Long> readLongs(ByteBuf in) {
        int n = in.readInt();
        if (n < 0) {
            return null;
        }
        List<Long> list = new ArrayList<Long>(n);
        for (int i = 0; i < n; i++) {
            list.add(in.readLong());
        }
        return list;
    }

    /**
     * Writes n bodies as (type code, length, bytes); a null body has type code 0.
     */
    protected static void writeMessages(ByteBuf out, List<? extends TxcMessage> msgs) {
        // The count is a short, so at most 32767 bodies read back correctly; readShort
        // sign-extends, and a larger count turns negative on read.
        out.writeShort(msgs.size());
        for (TxcMessage msg : msgs) {
            if (msg == null) {
                out.writeShort(0);
                continue;
            }
            // Example: [null, BeginResultMessage with result 1, msg null and xid "a"] writes count
            // 2 (2 bytes) and code 0 (2 bytes), then code 2 (2 bytes), length 13 (4 bytes) and the
            // 4 + 4 + 4 + 1 = 13-byte body: 23 bytes in all.
            byte[] body = msg.encode();
            out.writeShort(msg.getTypeCode());
            out.writeInt(body.length);
            out.writeBytes(body);
        }
    }

    protected static List<TxcMessage> readMessages(ByteBuf in) {
        int n = in.readShort();
        List<TxcMessage> msgs = new ArrayList<TxcMessage>(n);
        for (int i = 0; i < n; i++) {
            short code = in.readShort();
            if (code == 0) {
                msgs.add(null);
                continue;
            }
            TxcMessage msg = getMsgInstanceByCode(code);
            // readSlice gives decode exactly the declared body length and moves in past it. A body
            // that reads less still leaves in at the next entry, and one that reads more fails
            // inside its own slice instead of consuming the next body.
            msg.decode(in.readSlice(in.readInt()));
            msgs.add(msg);
        }
        return msgs;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append('{');
        boolean first = true;
        // Walks from the runtime class up to, but not including, TxcMessage, so subclass fields
        // print before inherited ones: a BeginResultMessage prints xid, then result and msg.
        for (Class<?> c = getClass(); c != TxcMessage.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                f.setAccessible(true);
                try {
                    Object v = f.get(this);
                    // Object arrays such as the msgs of TxcMergeResultMessage print their elements
                    // through Arrays.toString instead of the array's identity string.
                    sb.append(first ? "" : ", ").append(f.getName()).append('=')
                        .append(v instanceof Object[] ? Arrays.toString((Object[]) v) : v);
                } catch (IllegalAccessException e) {
                    sb.append(f.getName()).append("=?");
                }
                first = false;
            }
        }
        return sb.append('}').toString();
    }
}
