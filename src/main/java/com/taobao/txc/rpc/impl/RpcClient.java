/*
 * Keeps one TM client per JVM that learns the vgroup's server addresses through the AddressWatcher
 * callbacks, opens a Netty channel to each server and registers on it before any other use.
 * Channels are kept in a map keyed by the listed server address, even when a VIP is dialled.
 * connect reuses an active channel or dials and registers a new one under a lock, so a closed
 * channel is replaced on the next call. invoke starts at a random server and walks the list until
 * one connects, then hands that channel to RpcEndpoint, which writes the frame and waits for the
 * matching response.
 */
package com.taobao.txc.rpc.impl;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.NetUtil;
import com.taobao.txc.common.config.TxcConfigHolder;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.util.http.HttpSecurity;
import com.taobao.txc.rpc.api.TxcClientMessageSender;
import com.taobao.txc.rpc.util.AddressManagerDiamondImpl;
import com.taobao.txc.rpc.util.AddressWatcher;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.WriteBufferWaterMark;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The transaction manager's connection to the servers of its vgroup. init looks the servers up in
 * the config store and connects to each; every new channel registers as a TM first. Requests go
 * to any server, or to the server named in an xid.
 */
@ChannelHandler.Sharable
public class RpcClient extends RpcEndpoint implements TxcClientMessageSender, AddressWatcher {

    private static final LoggerWrap logger = LoggerInit.logger;

    /**
     * Timeout in milliseconds (30 s) for the registration reply and for invoke(Object).
     */
    private static final long DEFAULT_TIMEOUT = 30 * 1000;

    /**
     * Volatile so that getInstance's double check hands a fully built client to threads that skip
     * the lock.
     */
    private static volatile RpcClient instance;

    public final List<String> rGroupList = new ArrayList<String>();

    public final Map<String, String> serverAddressToRGroupMap = new ConcurrentHashMap<String, String>();

    /**
     * One daemon I/O thread serves every server channel, so Netty callbacks for all servers run
     * one after another.
     */
    private final NioEventLoopGroup eventLoopGroup = new NioEventLoopGroup(1, new DefaultThreadFactory("txc-tm-nio", true));

    /**
     * Keyed by the server address from the list, not by the VIP actually dialled; a channel is put
     * here only after its TM registration succeeded.
     */
    private final ConcurrentHashMap<String, Channel> channels = new ConcurrentHashMap<String, Channel>();

    /**
     * Replaced as a whole, never changed in place, so a caller's snapshot stays consistent while
     * the list is updated.
     */
    private volatile List<String> serverAddressList = Collections.emptyList();

    private String group;
    private String clientAppName;
    private int clientType;
    private Set<String> txcInsts;
    private String accessKey;
    private String secretKey;

    private RpcClient(ThreadPoolExecutor messageExecutor) {
        super(messageExecutor);
    }

    /**
     * Only the first call builds the client; later calls return that client and their executor is
     * ignored.
     */
    public static RpcClient getInstance(ThreadPoolExecutor messageExecutor) {
        if (instance == null) {
            synchronized (RpcClient.class) {
                if (instance == null) {
                    instance = new RpcClient(messageExecutor);
                }
            }
        }
        return instance;
    }

    /**
     * Null until getInstance(ThreadPoolExecutor) has run.
     */
    public static RpcClient getInstance() {
        return instance;
    }

    public static String getVgroup() {
        RpcClient client = instance;
        return client == null ? null : client.group;
    }

    /**
     * Built afresh from the current fields on each call, so a key set later is used by the next
     * registration.
     */
    public static HttpSecurity getHttpSecurity() {
        RpcClient client = instance;
        if (client == null) {
            return null;
        }
        return new HttpSecurity(client.accessKey, client.secretKey, client.clientAppName, client.group);
    }

    /**
     * These setters feed init's lookup and every RegisterTmMessage, so they must be called before
     * init.
     */
    public void setGroup(String group) {
        this.group = group;
    }

    public void setClientAppName(String clientAppName) {
        this.clientAppName = clientAppName;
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

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    /**
     * Blocks until the vgroup's server list is known, then connects to each server; a server that
     * cannot be reached is tried again when a request needs it.
     */
    @Override
    public void init() {
        // Read before any connect, because findVip checks it when choosing the address to dial.
        skipVip = TxcConfigHolder.getSkipVip(false);
        try {
            new AddressManagerDiamondImpl().getAddressList(group, this);
        } catch (InterruptedException e) {
            throw new TxcException(e, "interrupted while looking up the servers of " + group);
        }
        // serverAddressList is written only by onAddressListChanged; if the lookup reported
        // nothing, the list is still empty, nothing is dialled and init still completes.
        for (String address : serverAddressList) {
            try {
                connect(address);
            } catch (TxcException e) {
                // A down server is logged and skipped, so it does not stop init.
                logger.warn("can not connect to txc server " + address + ": " + e.getMessage());
            }
        }
        super.init();
    }

    @Override
    public void destroy() {
        super.destroy();
        eventLoopGroup.shutdownGracefully();
    }

    @Override
    public void onAddressListChanged(List<String> addressList) {
        logger.info("txc server list of " + group + ": " + addressList);
        // A copy, so later changes to the caller's list do not show through.
        serverAddressList = new ArrayList<String>(addressList);
    }

    @Override
    public void onVipAddressBind(String address, String vipAddress) {
        // A null VIP leaves any existing mapping in place.
        if (vipAddress != null) {
            TxcConfigHolder.getInstance().updateVIPMapping(address, vipAddress);
        }
    }

    @Override
    public void dispatch(long msgId, ChannelHandlerContext ctx, Object body) {
        // The TM only sends requests; a request from the server is logged and no response is
        // written.
        logger.warn("TM got an unexpected request " + body + " from " + ctx.channel());
    }

    /**
     * Sends to the first reachable server, starting at a random one.
     */
    @Override
    public Object invoke(Object request, long timeout) throws IOException, TimeoutException {
        List<String> addresses = serverAddressList;
        if (addresses.isEmpty()) {
            throw new TxcException("no txc server for vgroup " + group);
        }
        // Example: with three addresses and start 2, the order tried is 2, 0, 1.
        int start = ThreadLocalRandom.current().nextInt(addresses.size());
        TxcException lastError = null;
        for (int i = 0; i < addresses.size(); i++) {
            Channel channel;
            try {
                // Only a failed connect moves on to the next server; once a channel is returned,
                // errors from the send itself propagate and no other server is tried.
                channel = connect(addresses.get((start + i) % addresses.size()));
            } catch (TxcException e) {
                lastError = e;
                continue;
            }
            return super.invoke(null, channel, request, timeout);
        }
        // Never null here: the list is non-empty, and every pass that does not return sets
        // lastError.
        throw lastError;
    }

    @Override
    public Object invoke(String serverAddress, Object request, long timeout) throws IOException, TimeoutException {
        // A null address makes RpcEndpoint write straight to the channel instead of a merge
        // basket; connect dials and registers first if no active channel exists.
        return super.invoke(null, connect(serverAddress), request, timeout);
    }

    @Override
    public Object invoke(Object request) throws IOException, TimeoutException {
        return invoke(request, DEFAULT_TIMEOUT);
    }

    @Override
    public void sendResponse(long msgId, String serverAddress, Object response) {
        // If the old channel is gone, a new one is opened and registered before the response is
        // written.
        super.sendResponse(msgId, connect(serverAddress), response);
    }

    private Channel connect(String serverAddress) {
        // Lock-free fast path for the common case of an active channel.
        Channel channel = channels.get(serverAddress);
        if (channel != null && channel.isActive()) {
            return channel;
        }
        // One lock for the whole map, so new connections are made one at a time, and a slow dial
        // (up to 10 s, plus up to 30 s for registration) holds up every caller that needs a new
        // channel. The second check stops two threads from dialling the same server.
        synchronized (channels) {
            channel = channels.get(serverAddress);
            if (channel != null && channel.isActive()) {
                return channel;
            }
            // findVip returns null when skipVip is set; a null or empty VIP means the server
            // address itself is dialled.
            String vipAddress = findVip(serverAddress);
            Bootstrap b = new Bootstrap();
            // The 10000 ms connect timeout matches the 10 s wait below. Above 1 MiB of pending
            // writes the channel reports itself unwritable, and RpcEndpoint.invoke refuses it
            // until the backlog drains below 128 KiB.
            b.group(eventLoopGroup).channel(NioSocketChannel.class)
                .remoteAddress(NetUtil.toInetSocketAddress(vipAddress == null || vipAddress.isEmpty() ? serverAddress : vipAddress))
                .option(ChannelOption.TCP_NODELAY, true).option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 10000)
                .option(ChannelOption.SO_KEEPALIVE, true).option(ChannelOption.SO_REUSEADDR, false)
                .option(ChannelOption.WRITE_BUFFER_WATER_MARK, new WriteBufferWaterMark(128 * 1024, 1024 * 1024)).handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    public void initChannel(SocketChannel ch) {
                        // Counted in seconds: 15 s without reads closes the channel, and 3 s
                        // without writes sends a PING, both in RpcEndpoint.userEventTriggered. The
                        // same RpcClient is added to every channel, which is why it is Sharable.
                        ch.pipeline().addLast(new IdleStateHandler(15, 3, 0), new TxcMessageCodec(), RpcClient.this);
                    }
                });
            ChannelFuture f = b.connect();
            if (!f.awaitUninterruptibly(10, TimeUnit.SECONDS) || !f.isSuccess()) {
                f.cancel(true);
                throw new TxcException(f.cause(), "can not connect to txc server " + serverAddress);
            }
            channel = f.channel();

            HttpSecurity security = getHttpSecurity();
            // Registration goes out before the channel is in the map, so no other request can use
            // the channel until the server has accepted the TM.
            RegisterTmMessage message = new RegisterTmMessage();
            message.setAppName(clientAppName);
            message.setVgroup(group);
            message.setClientType(clientType);
            message.setTxcInsts(txcInsts);
            message.setAccessKey(accessKey);
            message.setDigest(security.getDigest());
            Object response;
            try {
                response = super.invoke(null, channel, message, DEFAULT_TIMEOUT);
            } catch (IOException | TimeoutException e) {
                // Closed so the half-set-up channel does not stay open; it was never put in the
                // map.
                channel.close();
                throw new TxcException(e, "can not register TM on " + serverAddress);
            }
            // Registration counts only if the reply is a RegisterRmResultMessage whose result is
            // true; any other reply closes the channel.
            if (!(response instanceof RegisterRmResultMessage) || !((RegisterRmResultMessage) response).isResult()) {
                channel.close();
                throw new TxcException("register TM failed on " + serverAddress + ": " + response);
            }
            logger.info("TM registered on " + serverAddress + ", server version "
                + ((RegisterRmResultMessage) response).getVersion());
            // Replaces any inactive channel left under this address.
            channels.put(serverAddress, channel);
            return channel;
        }
    }
}
