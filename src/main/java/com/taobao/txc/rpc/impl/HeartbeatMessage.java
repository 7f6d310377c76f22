package com.taobao.txc.rpc.impl;

/**
 * The two heartbeat bodies; the codec hands back these very instances, so they are compared by
 * identity.
 */
public class HeartbeatMessage {
    public static final HeartbeatMessage PING = new HeartbeatMessage(true);
    public static final HeartbeatMessage PONG = new HeartbeatMessage(false);

    /**
     * Only toString tells the two apart; equals is identity.
     */
    private final boolean ping;

    /**
     * Private, so PING and PONG stay the only instances.
     */
    private HeartbeatMessage(boolean ping) {
        this.ping = ping;
    }

    @Override
    public String toString() {
        return ping ? "PING" : "PONG";
    }
}
