/*
 * Maintains one registered Netty channel per transaction-server address for a resource manager: it
 * sends requests on it, answers inbound requests and batches queued requests. init loads the
 * server addresses and their VIP mappings, starts the merge Worker thread, and schedules a
 * reconnect pass every five seconds. connect returns a healthy cached channel, or waits on a busy
 * one, or dials a new one under a per-address lock; a new channel is registered with the server
 * before it is stored in channels. channelInactive, exceptionCaught and releaseChannel remove dead
 * entries from that map, and connect fills it again on the next call. Inbound merge results are
 * split back into the pending per-request futures, matched by index, and other messages go to the
 * listener.
 */
package com.taobao.txc.resourcemanager;

import com.taobao.txc.common.CommitMode;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.NetUtil;
import com.taobao.txc.common.TransactionMode;
import com.taobao.txc.common.TxcConstants;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.common.TxcXID;
import com.taobao.txc.common.config.IConfigCallback;
import com.taobao.txc.common.config.TxcConfigHolder;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.message.RegisterMessage;
import com.taobao.txc.common.message.ResultCode;
import com.taobao.txc.common.message.TxcMergeMessage;
import com.taobao.txc.common.message.TxcMergeResultMessage;
import com.taobao.txc.common.message.TxcMessage;
import com.taobao.txc.common.util.string.TxcString;
import com.taobao.txc.resourcemanager.jdbc.TxcAtomDataSourceHelper;
import com.taobao.txc.resourcemanager.mt.MtRmRpcClient;
import com.taobao.txc.rpc.api.ClientMessageListener;
import com.taobao.txc.rpc.api.TxcClientMessageSender;
import com.taobao.txc.rpc.impl.HeartbeatMessage;
import com.taobao.txc.rpc.impl.MessageFuture;
import com.taobao.txc.rpc.impl.RegisterRmMessage;
import com.taobao.txc.rpc.impl.RegisterRmResultMessage;
import com.taobao.txc.rpc.impl.RpcEndpoint;
import com.taobao.txc.rpc.impl.RpcMessage;
import com.taobao.txc.rpc.impl.TxcMessageCodec;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.internal.ConcurrentSet;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Marked sharable because initChannel adds this same instance to every connection's pipeline, so
 * all handler state here is shared across channels.
 */
@ChannelHandler.Sharable
public class RmRpcClient extends RpcEndpoint implements IRmRpcClient, TxcClientMessageSender {

    private static final LoggerWrap logger = LoggerInit.logger;

    /**
     * A single event-loop thread serves every outbound connection that connect creates; destroy
     * shuts it down after the superclass cleanup.
     */
    private NioEventLoopGroup eventloopGroup = new NioEventLoopGroup(1);

    private ClientMessageListener clientMessageListener;

    private String appName;

    public String getAppName() {
        return appName;
    }

    /**
     * Null until init runs fetchServerAddressList. It is volatile so the reconnect timer thread
     * sees the set whenever it is replaced.
     */
    protected volatile Set<String> serverAddressList = null;
    /**
     * Holds one lock object per server address, created on demand through putIfAbsent. connect and
     * releaseChannel synchronize on it so that only one thread builds or removes the channel for a
     * given address at a time.
     */
    private ConcurrentHashMap<String, Object> channelLocks = new ConcurrentHashMap<String, Object>();

    /**
     * Keyed by the logical server address, not the VIP that was dialed. An entry is only added
     * after the server accepts registration.
     */
    protected ConcurrentHashMap<String, TxcChannel> channels = new ConcurrentHashMap<String, TxcChannel>();

    private static RmRpcClient instance;

    /**
     * When set, connect registers these keys instead of the data-source keys. It then stores the
     * channel as TXC_MT, and registerNewDbKey skips channels in that mode.
     */
    private String customerKeys;

    /**
     * Holds upper-cased table keywords from dynamic config, refilled in place by the callback; it
     * stays null until the first non-blank content arrives.
     */
    public static Set<String> tableKeywords = null;

    /**
     * Pairs a channel with the mode it was registered under; registerNewDbKey uses the mode to
     * pick which channels get new keys.
     */
    public static final class TxcChannel {
        Channel channel;
        TransactionMode mode;

        public TxcChannel(Channel channel, TransactionMode mode) {
            this.channel = channel;
            this.mode = mode;
        }

    }

    /**
     * Returns null until the executor-taking overload has run at least once.
     */
    public static RmRpcClient getInstance() {
        return instance;
    }

    public RmRpcClient(ThreadPoolExecutor txcCommonThreadPoolExecutor) {
        super(txcCommonThreadPoolExecutor);
    }

    /**
     * Creates the singleton only on the first call; later calls ignore the executor argument.
     * Every call still passes a fresh keyword callback to the config holder.
     */
    public static RmRpcClient getInstance(ThreadPoolExecutor txcCommonThreadPoolExecutor) {
        if (instance == null) {
            instance = new RmRpcClient(txcCommonThreadPoolExecutor);
        }
        TxcConfigHolder.getInstance().getTableKeywordsDynamic(new IConfigCallback() {

            @Override
            public void callback(String content) {
                logger.info(String.format("table key words: %s", content));
                // Null or blank content returns early and keeps the previous keywords. For
                // example, "user,order" becomes the set {"USER", "ORDER"}.
                if (content == null) {
                    return;
                }
                content = content.trim();
                if (content.length() == 0) {
                    return;
                }
                try {
                    if (tableKeywords == null) {
                        tableKeywords = new ConcurrentSet<>();
                    }
                    // Clearing and then refilling the same set means a concurrent reader can
                    // briefly see it empty or partly filled.
                    tableKeywords.clear();

                    String[] words = content.split(",");
                    for (String word : words) {
                        tableKeywords.add(word.toUpperCase());
                    }
                } catch (Exception e) {
                }
            }
        });
        return instance;
    }

    @Override
    public void init() {
        skipVip = TxcConfigHolder.getSkipVip(false);
        logger.info("RmRpcClient skip vip " + skipVip);
        // The first pass runs 30 seconds after init and then every 5 seconds. connect returns at
        // once for an address whose channel is already active and writable, so the pass is cheap
        // when all is healthy.
        timerExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                reconnect();
            }
        }, 30, 5, TimeUnit.SECONDS);

        // Loads the addresses and VIP mappings before the Worker starts sending.
        fetchServerAddressList();

        Worker worker = new Worker(this);
        new Thread(worker).start();

        super.init();
    }

    /**
     * Does work only when lookupVIP finds no mapping. It reads the plain VIP key and then the VPC
     * key, each with a 1000 ms config timeout, and a non-null VPC value wins. The result is stored
     * through updateVIPMapping, falling back to the address itself when neither key has a value.
     * On IOException nothing is stored, so the next call repeats the lookup.
     */
    protected void fetchVipServerAddressIfAbsentOnce(String serverAddress) {
        String vipAddress = TxcConfigHolder.getInstance().lookupVIP(serverAddress);
        if (vipAddress == null) {
            String vipAddressDataId = TxcString.toServerAddressVipDataId(serverAddress);
            try {
                vipAddress = TxcConfigHolder.getInstance().getConfig(vipAddressDataId, "TXC_GROUP", 1000);
                logger.info(vipAddressDataId + "=" + vipAddress);

                // check if vip vpc exists
                vipAddressDataId = TxcString.toServerAddressVipVPCDataId(serverAddress);
                String vipVPCAddress = TxcConfigHolder.getInstance().getConfig(vipAddressDataId, "TXC_GROUP", 1000);
                logger.info(vipAddressDataId + "=" + vipVPCAddress);

                if (vipVPCAddress != null) {
                    // use vpc address
                    vipAddress = vipVPCAddress;
                }

                TxcConfigHolder.getInstance().updateVIPMapping(serverAddress, vipAddress == null ? serverAddress : vipAddress);
            } catch (IOException e) {
                logger.error(TxcErrCode.DiamondGetConfig.errCode, String.format("get vip failed:%s", serverAddress));
            }
        }
    }

    /**
     * Replaces the whole address set, then resolves the VIP of every entry.
     */
    protected void fetchServerAddressList() {
        serverAddressList = TxcAtomDataSourceHelper.getServerAddrs();

        for (String serverAddress : serverAddressList) {
            fetchVipServerAddressIfAbsentOnce(serverAddress);
        }
    }

    /**
     * Each address is tried on its own inside try/catch, so one unreachable server is logged and
     * does not stop the others from connecting.
     */
    private void reconnect() {

        if (serverAddressList != null) {
            for (String serverAddress : serverAddressList) {
                try {
                    if (serverAddress != null && serverAddress.length() > 0) {

                        fetchVipServerAddressIfAbsentOnce(serverAddress);

                        this.connect(serverAddress);
                    }
                } catch (Exception e) {
                    logger.error(TxcErrCode.NetConnect.errCode,
                        "schedule reconnect,can not connect to " + serverAddress + " cause:" + e.getMessage(), e);
                }
            }
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // Once the endpoint's message executor is shut down, cleanup and reconnection are skipped
        // entirely.
        if (messageExecutor.isShutdown()) {
            return;
        }

        String remoteAddress = NetUtil.toStringAddress(ctx.channel().remoteAddress());
        // The socket's remote address is whatever was dialed, possibly a VIP. lookupRIP maps it
        // back to the logical server address, which is the key in channels; without it
        // releaseChannel would look under the wrong key and leave the dead entry in place.
        String address = TxcConfigHolder.getInstance().lookupRIP(remoteAddress);

        if (address != null) {
            // use the real address mapped from the vip
            remoteAddress = address;
        }

        logger.info("channel inactive:" + ctx.channel() + ", will be close, remote address:" + remoteAddress);
        releaseChannel(ctx.channel(), remoteAddress);
        super.channelInactive(ctx);
        // Starts a reconnect pass right away instead of waiting for the next timer tick.
        reconnect();
    }

    @Override
    public void destroy() {
        super.destroy();
        eventloopGroup.shutdownGracefully();
    }

    @Override
    public void dispatch(long msgId, ChannelHandlerContext ctx, Object msg) {
        // The address is translated the same way as in channelInactive, so the listener receives
        // the logical address and sendResponse can look it up in channels.
        String remoteAddress = NetUtil.toStringAddress(ctx.channel().remoteAddress());
        String address = TxcConfigHolder.getInstance().lookupRIP(remoteAddress);
        if (address != null) {
            remoteAddress = address;
        }

        clientMessageListener.onMessage(msgId, remoteAddress, msg);
    }

    @Override
    public Object invoke(Object request, long timeoutMills) throws IOException, TimeoutException {
        // The target server is parsed from the current transaction id. getTargetServerChannel
        // returns null when no transaction is active.
        return super.invoke(TxcXID.getServerAddress(TxcContext.getCurrentXid()), getTargetServerChannel(), request,
            timeoutMills);
    }

    @Override
    public Object invoke(String serverAddress, Object request, long timeoutMills) throws IOException, TimeoutException {
        return super.invoke(serverAddress, connect(serverAddress), request, timeoutMills);
    }

    /**
     * Outside a transaction this returns null. Inside one, it resolves the VIP for the xid's
     * server before connecting, so the first request to a new server does not wait for the timer.
     */
    private Channel getTargetServerChannel() {
        String serverAddress = null;
        if (!TxcContext.inTxcTransaction()) {
            return null;

        }

        serverAddress = TxcXID.getServerAddress(TxcContext.getCurrentXid());

        fetchVipServerAddressIfAbsentOnce(serverAddress);
        return connect(serverAddress);

    }

    @Override
    public Object invoke(Object request) throws IOException, TimeoutException {
        // Uses a default timeout of 30 seconds.
        return this.invoke(request, 30 * 1000);
    }

    /**
     * The commit mode reported in RegisterRmMessage; subclasses can override it to register as a
     * different type.
     */
    public short getRmType() {
        return (short) CommitMode.COMMIT_IN_PHASE1.getValue();
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (msg instanceof RpcMessage) {
            RpcMessage rpcMessage = (RpcMessage) msg;
            // PONG heartbeats stop here and never reach the superclass handler.
            if (rpcMessage.getBody() == HeartbeatMessage.PONG) {
                logger.info("received PONG from " + ctx.channel().remoteAddress());
                return;
            }
        }

        // The response id is the id of the merge request, so removing it from mergeMsgMap yields
        // the batch whose msgIds line up by index with the results. For example, a merge that
        // carried ids 7 and 9 sends results[0] to future 7 and results[1] to future 9. An id no
        // longer present in futures is only logged.
        if (((RpcMessage) msg).getBody() instanceof TxcMergeResultMessage) {
            TxcMergeResultMessage results = (TxcMergeResultMessage) ((RpcMessage) msg).getBody();
            TxcMergeMessage mergeMessage = (TxcMergeMessage) this.mergeMsgMap.remove(((RpcMessage) msg).getId());

            logger.info("received merge msg:" + ((RpcMessage) msg).getId() + ", exist in map:" + mergeMessage
                + ",origin rpc msg:" + ((RpcMessage) msg).getBody() + ",channel:" + ctx.channel());
            int num = mergeMessage.msgs.size();
            long msgId = 0;
            for (int i = 0; i < num; i++) {
                msgId = mergeMessage.msgIds.get(i);
                MessageFuture future = futures.remove(msgId);
                if (future == null) {
                    logger.info("msg:" + msgId + " is not found in futures.");
                } else {
                    future.setResultMessage(results.getMsgs()[i]);
                }
            }

            return;
        }

        super.channelRead(ctx, msg);
    }

    @Override
    public void userEventTriggered(final ChannelHandlerContext ctx, Object evt) throws Exception {
        // Matches the IdleStateHandler(15, 3, 0) in initChannel: 15 seconds with no reads closes
        // the channel, and 3 seconds with no writes sends a PING. PONG replies count as reads, so
        // a channel is only closed when the server stays silent.
        if (evt instanceof IdleStateEvent) {
            IdleStateEvent idleStateEvent = (IdleStateEvent) evt;
            if (idleStateEvent == IdleStateEvent.READER_IDLE_STATE_EVENT) {
                if (this instanceof MtRmRpcClient) {
                    logger.info("MtRmRpcClient channel" + ctx.channel() + " idle, will be close.");
                } else {
                    logger.info("RmRpcClient channel" + ctx.channel() + " idle, will be close.");
                }
                try {
                    ctx.disconnect();
                    ctx.close();
                    // Closing the channel fires channelInactive, which releases the map entry and
                    // starts a reconnect pass.
                    TxcConstants.removeChannelVersion(ctx.channel());
                } catch (Exception exx) {
                    //do nothing
                }
            }
            if (idleStateEvent == IdleStateEvent.WRITER_IDLE_STATE_EVENT) {
                try {
                    logger.info("write idle,will send ping, channel:" + ctx.channel());

                    sendRequest(ctx.channel(), HeartbeatMessage.PING);
                } catch (Throwable throwable) {
                    logger.error("", "send request error", throwable);
                }
            }
        }
    }

    /**
     * Gets or creates the same per-address lock that connect uses. The entry is removed only when
     * the stored channel equals the given one, so a late inactive event for an old channel cannot
     * evict a newer channel that replaced it.
     */
    private void releaseChannel(Channel channel, String serverAddress) {
        try {
            Object connectLock = channelLocks.get(serverAddress);
            if (connectLock == null) {
                channelLocks.putIfAbsent(serverAddress, new Object());
                connectLock = channelLocks.get(serverAddress);
            }
            logger.info("will be release channel:" + channel);
            synchronized (connectLock) {
                TxcChannel ch = channels.get(serverAddress);
                if (ch != null && ch.channel.compareTo(channel) == 0) {
                    channels.remove(serverAddress);
                    try {
                        logger.info("RM release channel, cause channel inactive:" + channel);
                        TxcConstants.removeChannelVersion(channel);
                        channel.disconnect();
                        channel.close();
                    } catch (Throwable throwable) {
                        //must continue
                        logger.error("", "channel close error", throwable);
                    }
                }
            }
        } catch (Exception exx) {
            logger.error("", "close not active channel error", exx);
        }
    }

    /**
     * The fast path returns a cached channel that is active and writable. Otherwise the loop
     * sleeps 10 ms per try, up to getMaxConnectRetryTime tries, waiting for a stored channel to
     * become writable again. It stops early when there is no entry, or when the channel is
     * inactive and has been released. With 100 tries that is roughly one second of waiting. Then,
     * under the address lock, it dials a new channel and registers it.
     */
    private Channel connect(final String serverAddress) {
        TxcChannel channelToServer = channels.get(serverAddress);
        if (channelToServer != null && channelToServer.channel.isActive() && channelToServer.channel.isWritable()) {
            return channelToServer.channel;
        }
        // i is declared outside the loop so the check after it can tell that every try ran, as
        // opposed to a break or return.
        int i = 0;
        for (i = 0; i < TxcConfigHolder.getInstance().getMaxConnectRetryTime(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e1) {
            }
            channelToServer = channels.get(serverAddress);
            if (channelToServer == null) {
                break;
            }
            if (!channelToServer.channel.isActive()) {
                logger.warn("channel " + channelToServer.channel + " is not active, close it.");
                releaseChannel(channelToServer.channel, serverAddress);
                break;
            }
            if (channelToServer.channel.isWritable()) {
                return channelToServer.channel;
            }

        }

        // Every try found the channel still not writable, so it is released and a fresh connection
        // is made.
        if (i == TxcConfigHolder.getInstance().getMaxConnectRetryTime()) {
            logger.warn("channel " + channelToServer.channel + " is not active after long wait, close it.");
            releaseChannel(channelToServer.channel, serverAddress);
        }

        logger.info("will connect to " + serverAddress);
        Object connectLock = channelLocks.get(serverAddress);
        if (connectLock == null) {
            channelLocks.putIfAbsent(serverAddress, new Object());
            connectLock = channelLocks.get(serverAddress);
        }
        synchronized (connectLock) {
            // Checks again under the lock, because another thread may have connected while this
            // one was waiting for it.
            channelToServer = channels.get(serverAddress);
            if (channelToServer != null && channelToServer.channel.isActive() && channelToServer.channel.isWritable()) {
                return channelToServer.channel;
            }

            String vipAddress = findVip(serverAddress);

            InetSocketAddress address;
            // A null or empty VIP means the logical address is dialed directly.
            if (vipAddress == null || vipAddress.isEmpty()) {
                address = NetUtil.toInetSocketAddress(serverAddress);
            } else {
                address = NetUtil.toInetSocketAddress(vipAddress);
                logger.info(String.format("rs -> vip: %s -> %s", serverAddress, vipAddress));
            }
            logger.info("will connect to " + serverAddress + " via VIP " + vipAddress);

            Bootstrap b = new Bootstrap();
            // The connect timeout matches the 10-second await below. With these water marks,
            // isWritable turns false once more than 1 MiB is queued and true again below 128 KiB;
            // that is the state the retry loop above waits on.
            b.group(eventloopGroup).channel(NioSocketChannel.class).remoteAddress(address)
                .option(ChannelOption.TCP_NODELAY, true).option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 10000)
                .option(ChannelOption.SO_KEEPALIVE, true).option(ChannelOption.SO_REUSEADDR, false)
                .option(ChannelOption.WRITE_BUFFER_HIGH_WATER_MARK, 1024 * 1024)
                .option(ChannelOption.WRITE_BUFFER_LOW_WATER_MARK, 128 * 1024).handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    public void initChannel(SocketChannel ch) throws Exception {
                        // The idle handler comes first, then the codec, then this client as the
                        // last handler. Reader idle is 15 s, writer idle is 3 s, and all-idle is
                        // disabled.
                        ch.pipeline().addLast(new IdleStateHandler(15, 3, 0), new TxcMessageCodec(), RmRpcClient.this);
                    }
                });
            Channel newChannel = null;
            ChannelFuture f = b.connect();

            try {
                // await returns after at most 10 seconds whether or not the connect finished.
                // Every failure branch is caught just below and wrapped again in a generic
                // TxcException with the original as its cause.
                f.await(10, TimeUnit.SECONDS);
                if (f.isCancelled()) {
                    throw new TxcException("connect concelled, can not connect to txc server." + " " + address);
                } else if (!f.isSuccess()) {
                    throw new TxcException(f.cause(), "connect failed, can not connect to txc server." + " " + address);
                } else {
                    newChannel = f.channel();
                }
            } catch (Exception e1) {
                throw new TxcException(e1, "can not connect to txc server.");
            }

            try {
                // customerKeys, when set, take precedence over the keys gathered from the data
                // sources.
                String dbKey = customerKeys == null ? TxcAtomDataSourceHelper.getDbKeysFromSet() : customerKeys;
                logger.info("RM will register dbkey:" + dbKey);
                RegisterRmMessage message = new RegisterRmMessage(dbKey);
                message.setAppName(appName);
                message.setType(getRmType());

                // Registers over the raw channel with a null address and a 30-second timeout,
                // because the channel is not yet in channels.
                Object response = super.invoke(null, newChannel, message, 30 * 1000);

                // The channel is closed on a missing or failed registration reply, so it never
                // enters the map.
                if (response == null || !(response instanceof RegisterRmResultMessage)) {
                    if (newChannel != null) {
                        newChannel.close();
                    }
                    throw new TxcException(ResultCode.SYSTEMERROR.getValue(), "can not register RM.");
                }
                if (!((RegisterRmResultMessage) response).isResult()) {
                    logger.info("register RM failed. server version:" + ((RegisterRmResultMessage) response).getVersion());
                    if (newChannel != null) {
                        newChannel.close();
                    }
                    throw new TxcException(ResultCode.SYSTEMERROR.getValue(), "register RM failed.");
                } else {
                    logger.info("register RM sucesss. server version:" + ((RegisterRmResultMessage) response).getVersion() + ",channel:" + newChannel);

                    // MT-mode channels are stored and returned with no db key re-check.
                    if (customerKeys != null) {
                        channels.put(serverAddress, new TxcChannel(newChannel, TransactionMode.TXC_MT));
                        return newChannel;
                    }

                    String currentDbKeys = null;
                    // Uses the same monitor that registerNewDbKey takes while creating its
                    // iterator. The channel is published and the current keys are reread inside
                    // it.
                    synchronized (TxcAtomDataSourceHelper.class) {
                        TxcChannel ch = new TxcChannel(newChannel, TransactionMode.TXC_AT);
                        channels.put(serverAddress, ch);
                        currentDbKeys = TxcAtomDataSourceHelper.getDbKeysFromSet();
                    }
                    // db keys registered while connecting are sent again
                    if (!dbKey.equals(currentDbKeys)) {
                        sendRegisterMessage(serverAddress, newChannel, currentDbKeys);
                    }
                }
                return newChannel;

            } catch (Exception e1) {
                logger.error(TxcErrCode.RegistRM.errCode, "register RM failed.", e1);
                if (newChannel != null) {
                    newChannel.close();
                }
                throw new TxcException(ResultCode.SYSTEMERROR.getValue(), "can not register RM.");
            }
        }
    }

    @Override
    public void exceptionCaught(final ChannelHandlerContext ctx, Throwable cause) throws Exception {
        logger.error(TxcErrCode.ExceptionCaught.errCode,
            NetUtil.toStringAddress(ctx.channel().remoteAddress()) + "connect exception. "
                + cause.getMessage(),
            cause);
        // Removes every map entry that points at the failing channel, so the next connect builds a
        // new one. The channel itself is not closed here.
        Iterator<Map.Entry<String, TxcChannel>> it = channels.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, TxcChannel> entry = it.next();
            if (entry.getValue().channel.compareTo(ctx.channel()) == 0) {
                it.remove();
                logger.info("remove channel:" + ctx.channel());
            }
        }
        super.exceptionCaught(ctx, cause);
    }

    /**
     * Sends a registration with a zero timeout and a false flag, and does not read any reply. A
     * TxcException saying the channel is not writable drops the map entry so the next connect
     * reconnects. Other TxcExceptions are logged, and IOException and TimeoutException are
     * ignored.
     */
    private void sendRegisterMessage(String serverAddress, Channel channel, String dbKey) {
        RegisterRmMessage message = new RegisterRmMessage(dbKey);
        message.setAppName(appName);
        message.setType(getRmType());

        try {
            super.invoke(null, channel, message, 0L, false);
        } catch (TxcException e) {
            if (e.getMessage() != null && e.getMessage().contains("channel is not writable") && serverAddress != null) {
                channels.remove(serverAddress);
                logger.info("remove channel:" + channel);
            } else {
                logger.error("", "register failed", e);
            }
        } catch (IOException | TimeoutException e1) {

        }
    }

    /**
     * Only the creation of the iterator happens under the class lock; sending happens outside it.
     * Only TXC_AT channels receive the new key, and MT channels are skipped.
     */
    public void registerNewDbKey(String dbKey) {
        logger.info("registerNewDbKey dbKey:" + dbKey);
        Iterator<Map.Entry<String, TxcChannel>> iterator;

        synchronized (TxcAtomDataSourceHelper.class) {
            iterator = channels.entrySet().iterator();
        }

        while (iterator.hasNext()) {
            Map.Entry<String, TxcChannel> entry = iterator.next();
            String serverAddress = entry.getKey();
            TxcChannel txcChannel = entry.getValue();
            if (txcChannel.mode.getValue() != TransactionMode.TXC_AT.getValue()) {
                continue;
            }
            logger.info("registerNewDbKey dbKey:" + dbKey);
            sendRegisterMessage(serverAddress, txcChannel.channel, dbKey);
        }
    }

    public ClientMessageListener getClientMessageListener() {
        return clientMessageListener;
    }

    public void setClientMessageListener(ClientMessageListener clientMessageListener) {
        this.clientMessageListener = clientMessageListener;
    }

    @Override
    public void sendResponse(long msgId, String serverAddress, Object msg) {
        logger.info("RmRpcClient sendResponse " + msg);
        // connect may dial and register again if the channel for the listener's address has gone,
        // before the response is sent.
        super.sendResponse(msgId, connect(serverAddress), msg);
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getCustomerKeys() {
        return customerKeys;
    }

    public void setCustomerKeys(String customerKeys) {
        this.customerKeys = customerKeys;
    }

    /**
     * Drains the queued messages of each server into one merge message and sends it.
     */
    public class Worker implements Runnable {

        RmRpcClient client;

        public Worker(RmRpcClient client) {
            this.client = client;
        }

        @Override
        public void run() {
            while (true) {
                // Waits up to 1 ms, or until notified, on the shared merge lock, so the baskets
                // are checked about every millisecond.
                synchronized (mergeLock) {
                    try {
                        mergeLock.wait(1);
                    } catch (InterruptedException e) {
                    }
                }
                // isSending is true only while baskets are being drained and sent.
                isSending = true;
                for (String address : rmBasketMap.keySet()) {
                    BlockingQueue<RpcMessage> basket = rmBasketMap.get(address);
                    if (basket.isEmpty()) {
                        continue;
                    }
                    // Everything queued for one address goes into a single merge message. msgs and
                    // msgIds are filled in step at the same index, which is the alignment
                    // channelRead relies on to split the results.
                    TxcMergeMessage mergeMessage = new TxcMergeMessage();
                    int idx = 0;
                    while (!basket.isEmpty()) {
                        RpcMessage msg = basket.poll();
                        if (logger.isDebugEnabled() && msg.getBody() instanceof RegisterMessage) {
                            logger.debug("poll msg:" + msg.getBody());
                        }
                        mergeMessage.msgs.add((TxcMessage) msg.getBody());
                        mergeMessage.msgIds.add(msg.getId());
                        idx++;
                    }
                    // This dump of batch contents and outstanding future ids runs only at debug
                    // level, and only for batches of more than one message.
                    if (idx > 1 && logger.isDebugEnabled()) {
                        logger.debug("msgs:" + idx);
                        for (TxcMessage cm : mergeMessage.msgs) {
                            logger.debug(cm.toString());
                        }
                        StringBuffer sb = new StringBuffer();
                        for (long l : mergeMessage.msgIds) {
                            sb.append("msgid:").append(l).append(";");
                        }
                        sb.append("\n");
                        for (long l : futures.keySet()) {
                            sb.append("futures:").append(l).append(";");
                        }
                        logger.debug(sb.toString());
                    }
                    try {
                        // connect may block this thread while it reconnects. A failure is logged,
                        // and the polled messages have already left the basket.
                        sendRequest(client.connect(address), mergeMessage);
                    } catch (Exception e) {
                        logger.error("", "txc merge call failed", e);
                    }
                }
                isSending = false;
            }
        }
    }
}
