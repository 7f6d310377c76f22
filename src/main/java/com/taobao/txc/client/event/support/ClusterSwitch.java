package com.taobao.txc.client.event.support;

import com.taobao.txc.client.event.TxcClientEvent;
import com.taobao.txc.client.event.TxcClientEventListener;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;

/**
 * Registered while txc.cluster.switch.enable is true. The client publishes only probe successes,
 * and none of them calls for a switch of the server cluster
 * (AddressManagerDiamondImpl.fetchAndReverseRGroupByVGroup), so this listener only logs them.
 */
public class ClusterSwitch implements TxcClientEventListener {
    private static final LoggerWrap logger = LoggerInit.logger;

    /**
     * One shared instance, handed out by get.
     */
    private static final ClusterSwitch INSTANCE = new ClusterSwitch();

    private ClusterSwitch() {
    }

    public static ClusterSwitch get() {
        return INSTANCE;
    }

    @Override
    public void onEvent(TxcClientEvent event) {
        // The guard skips building the message string while debug is off.
        if (logger.isDebugEnabled()) {
            logger.debug("ClusterSwitch received " + event);
        }
    }
}
