package com.taobao.txc.common;

import io.netty.channel.Channel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide settings: the role and the version each connected server reported on its channel.
 */
public class TxcConstants {
    public static TxcRole role;

    private static final Map<Channel, String> channelVersions = new ConcurrentHashMap<Channel, String>();

    public static void removeChannelVersion(Channel channel) {
        // Removing an absent channel does nothing. The concurrent map allows calls from any
        // thread.
        channelVersions.remove(channel);
    }
}
