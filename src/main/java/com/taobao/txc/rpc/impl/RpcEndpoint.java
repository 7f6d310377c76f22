/*
 * Pairs requests with responses by id. invoke registers a MessageFuture under a new id before
 * writing, and channelRead completes it from the frame with the same id, or write's listener
 * completes it with the send failure. Requests from the peer go to messageExecutor so dispatch
 * never blocks the I/O thread, while PING and PONG frames are handled inline. Addressed requests
 * skip the channel and wait in a per-address queue; invoke only wakes threads waiting on
 * mergeLock, and draining the queues is left to the subclass.
 */
package com.taobao.txc.rpc.impl;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.config.TxcConfigHolder;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.message.MergeMessage;

import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The Netty handler both ends share. Requests get a fresh id and a future the response completes;
 * requests from the peer are dispatched on messageExecutor, off the I/O thread. A request given a
 * server address is not written at once but queued in that server's basket, which a worker of the
 * subclass sends as one TxcMergeMessage.
 */
public abstract class RpcEndpoint extends ChannelDuplexHandler {

    private static final LoggerWrap logger = LoggerInit.logger;

    /**
     * Static, so ids are unique across every endpoint in the JVM; incrementAndGet makes the first
     * id 1.
     */
    private static final AtomicLong NEXT_ID = new AtomicLong(0);

    /**
     * An entry exists only while an invoke waits; the response, a write failure or the invoke's
     * finally removes it, whichever comes first.
     */
    protected final ConcurrentHashMap<Long, MessageFuture> futures = new ConcurrentHashMap<Long, MessageFuture>();

    /**
     * Filled by sendRequest for merge messages, keyed by request id.
     */
    protected final Map<Long, MergeMessage> mergeMsgMap = new ConcurrentHashMap<Long, MergeMessage>();

    /**
     * Runs on a daemon thread; destroy stops it with shutdownNow.
     */
    protected final ScheduledExecutorService timerExecutor = Executors.newSingleThreadScheduledExecutor(
        new DefaultThreadFactory("txc-rpc-timer", true));

    protected final ExecutorService messageExecutor;

    protected boolean skipVip;

    protected final Object mergeLock = new Object();

    /**
     * invoke reads this without the lock and skips the notify while a send is already running.
     */
    protected volatile boolean isSending = false;

    /**
     * One unbounded queue per server address, created on first use and never removed here.
     */
    protected final ConcurrentHashMap<String, BlockingQueue<RpcMessage>> rmBasketMap =
        new ConcurrentHashMap<String, BlockingQueue<RpcMessage>>();

    public RpcEndpoint(ThreadPoolExecutor messageExecutor) {
        this.messageExecutor = messageExecutor;
    }

    public void init() {
        logger.info(getClass().getSimpleName() + " inited");
    }

    public void destroy() {
        // shutdownNow drops pending timer tasks, while shutdown lets dispatches already queued
        // finish.
        timerExecutor.shutdownNow();
        messageExecutor.shutdown();
    }

    /**
     * Handles a request from the peer; runs on messageExecutor.
     */
    public abstract void dispatch(long msgId, ChannelHandlerContext ctx, Object body);

    public Object invoke(String address, Channel channel, Object msg, long timeout) throws IOException, TimeoutException {
        return invoke(address, channel, msg, timeout, true);
    }

    /**
     * Sends msg and waits up to timeout ms for the answer. With an address the request goes to that
     * server's merge basket, else straight to channel. Without needResponse, or with a timeout of 0
     * or less, nothing is awaited and null is returned.
     */
    public Object invoke(String address, Channel channel, Object msg, long timeout, boolean needResponse)
        throws IOException, TimeoutException {
        if (address == null && channel == null) {
            throw new TxcException("no server to send to: " + msg);
        }
        // The last argument marks the frame as a request, so the peer dispatches it instead of
        // matching it to a future.
        final RpcMessage rpcMessage = new RpcMessage(NEXT_ID.incrementAndGet(), msg, true);
        MessageFuture future = null;
        if (needResponse && timeout > 0) {
            future = new MessageFuture();
            // Registered before the write, so a response that arrives at once still finds its
            // future.
            futures.put(rpcMessage.getId(), future);
        }
        try {
            if (address != null) {
                BlockingQueue<RpcMessage> basket = rmBasketMap.get(address);
                if (basket == null) {
                    // putIfAbsent followed by get makes racing threads share one queue, whichever
                    // thread created it.
                    rmBasketMap.putIfAbsent(address, new LinkedBlockingQueue<RpcMessage>());
                    basket = rmBasketMap.get(address);
                }
                // The queue is an unbounded LinkedBlockingQueue, so offer always succeeds.
                basket.offer(rpcMessage);
                if (!isSending) {
                    synchronized (mergeLock) {
                        mergeLock.notifyAll();
                    }
                }
            } else {
                // When pending output passes the high water mark the request fails at once, and
                // the finally drops its future.
                if (!channel.isWritable()) {
                    throw new TxcException("channel is not writable, " + channel);
                }
                write(channel, rpcMessage);
            }
            if (future == null) {
                return null;
            }
            Object result = future.get(timeout, TimeUnit.MILLISECONDS);
            // A Throwable result is the cause stored by write's listener, passed to the caller as
            // an IOException.
            if (result instanceof Throwable) {
                throw new IOException("send failed: " + msg, (Throwable) result);
            }
            return result;
        } catch (InterruptedException e) {
            // Restores the interrupt flag before turning the interrupt into a TxcException.
            Thread.currentThread().interrupt();
            throw new TxcException(e, "interrupted while waiting for " + msg);
        } finally {
            // Runs on every exit, timeouts included, so an abandoned id does not stay in futures;
            // a late response to it is then only logged.
            if (future != null) {
                futures.remove(rpcMessage.getId());
            }
        }
    }

    /**
     * Sends a request without waiting; a merge message is remembered until its result arrives.
     */
    public void sendRequest(Channel channel, Object msg) {
        // No future is registered, so nothing here waits for a response to this request.
        RpcMessage rpcMessage = new RpcMessage(NEXT_ID.incrementAndGet(), msg, true);
        if (msg instanceof MergeMessage) {
            mergeMsgMap.put(rpcMessage.getId(), (MergeMessage) msg);
        }
        write(channel, rpcMessage);
    }

    /**
     * Answers the request msgId on channel.
     */
    public void sendResponse(long msgId, Channel channel, Object msg) {
        write(channel, new RpcMessage(msgId, msg, false));
    }

    private void write(Channel channel, final RpcMessage rpcMessage) {
        // On success the listener does nothing; on failure it wakes a waiting invoke with the
        // cause instead of leaving it to run to its timeout.
        channel.writeAndFlush(rpcMessage).addListener((ChannelFutureListener) f -> {
            if (!f.isSuccess()) {
                logger.error("", "send failed: " + rpcMessage, f.cause());
                MessageFuture future = futures.remove(rpcMessage.getId());
                if (future != null) {
                    future.setResultMessage(f.cause());
                }
            }
        });
    }

    protected String findVip(String rip) {
        return skipVip ? null : TxcConfigHolder.getInstance().lookupVIP(rip);
    }

    @Override
    public void channelRead(final ChannelHandlerContext ctx, Object msg) throws Exception {
        if (!(msg instanceof RpcMessage)) {
            super.channelRead(ctx, msg);
            return;
        }
        final RpcMessage rpcMessage = (RpcMessage) msg;
        // Comparing by identity works because the codec decodes heartbeat frames to these same
        // constants. The PONG reuses the PING's id and is written on the I/O thread.
        if (rpcMessage.getBody() == HeartbeatMessage.PING) {
            sendResponse(rpcMessage.getId(), ctx.channel(), HeartbeatMessage.PONG);
            return;
        }
        if (rpcMessage.getBody() == HeartbeatMessage.PONG) {
            return;
        }
        if (rpcMessage.isRequest()) {
            // The body runs off the I/O thread so slow handling does not stall reads; any
            // Throwable is logged and not rethrown.
            messageExecutor.execute(() -> {
                try {
                    dispatch(rpcMessage.getId(), ctx, rpcMessage.getBody());
                } catch (Throwable t) {
                    logger.error("", "dispatch failed: " + rpcMessage, t);
                }
            });
            return;
        }
        // No future is found when the invoke has already timed out or never waited, for example
        // with needResponse false.
        MessageFuture future = futures.remove(rpcMessage.getId());
        if (future != null) {
            future.setResultMessage(rpcMessage.getBody());
        } else {
            logger.info("no one waits for " + rpcMessage);
        }
    }

    /**
     * Writer idle sends a PING; reader idle closes the channel.
     */
    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof IdleStateEvent) {
            IdleState state = ((IdleStateEvent) evt).state();
            if (state == IdleState.READER_IDLE) {
                logger.info("channel " + ctx.channel() + " idle, will be closed.");
                ctx.close();
            } else if (state == IdleState.WRITER_IDLE) {
                // The PING goes through sendRequest, so no future waits for it, and channelRead
                // drops the PONG that answers it.
                sendRequest(ctx.channel(), HeartbeatMessage.PING);
            }
            return;
        }
        super.userEventTriggered(ctx, evt);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        logger.error("", "channel " + ctx.channel() + " failed, will be closed.", cause);
        ctx.close();
    }
}
