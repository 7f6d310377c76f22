/*
 * Listens for probe-success events and clears the context's degrade switch only when three
 * conditions hold at once: auto upgrade is enabled, the client is degraded, and the reported
 * success run has reached the threshold. One shared instance is reached through get.
 */
package com.taobao.txc.client.event.support;

import com.taobao.txc.client.TxcClientContext;
import com.taobao.txc.client.api.TxcApplicationContext;
import com.taobao.txc.client.event.TxcClientEvent;
import com.taobao.txc.client.event.TxcClientEventListener;
import com.taobao.txc.client.event.TxcTransactionBeginCheckSuccessEvent;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;

/**
 * Registered while txc.degrade.enable is true: once the probe of a degraded client has succeeded
 * UPGRADE_SUCCESS_COUNT times in a row, it clears the degrade switch.
 */
public class AutoDegradeHandler implements TxcClientEventListener {
    private static final LoggerWrap logger = LoggerInit.logger;

    private static final int UPGRADE_SUCCESS_COUNT = 10;

    private static final AutoDegradeHandler INSTANCE = new AutoDegradeHandler();

    private AutoDegradeHandler() {
    }

    public static AutoDegradeHandler get() {
        return INSTANCE;
    }

    @Override
    public void onEvent(TxcClientEvent event) {
        // Other TxcClientEvent types are ignored, since only probe successes carry a count.
        if (!(event instanceof TxcTransactionBeginCheckSuccessEvent)) {
            return;
        }
        TxcApplicationContext context = TxcClientContext.getTxcApplicationContext();
        int count = ((TxcTransactionBeginCheckSuccessEvent) event).getContinuousSuccessCount();
        // Uses >= rather than ==, so if auto upgrade was off or the switch unset at the tenth
        // success, the eleventh or any later success in the same run still clears it.
        if (context.isTxcAutoDegradeUpgradeEnabled() && context.isTxcDegraded() && count >= UPGRADE_SUCCESS_COUNT) {
            logger.info("TXC server answered " + count + " probes in a row, degrade switch cleared.");
            context.setTxcDegraded(false);
        }
    }
}
