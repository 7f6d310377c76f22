/*
 * Server-side request callback, given either group, domain and both addresses, or a Netty Channel.
 */
package com.taobao.txc.rpc.api;

import io.netty.channel.Channel;

/**
 * 消息服务
 */
public interface ServerMessageListener {
    void onMessage(long msgId, String group, String domain, String serverAddress, String clientAddress,
                   Object request);

    void onMessage(long msgId, Channel channel, Object request);
}
