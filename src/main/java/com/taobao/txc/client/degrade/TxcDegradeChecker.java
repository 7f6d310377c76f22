/*
 * Polls a TxcUserDegrade and copies its answer into TxcClientContext only when the answer changes.
 * init runs the first check on the calling thread, so the flag already matches the switch when
 * init returns. Later checks run on the scheduler's single thread.
 */
package com.taobao.txc.client.degrade;

import com.taobao.txc.client.TxcClientContext;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Follows the user's degrade switch: the user-disable flag of TxcClientContext is set from it at
 * init and then once a second on a daemon thread. Without a switch it does nothing.
 */
public class TxcDegradeChecker implements Runnable {
    private static final LoggerWrap logger = LoggerInit.logger;

    private final String txcServerGroup;

    private final TxcUserDegrade userDegrade;

    /**
     * Last value pushed to the context; it starts false, so a switch that first reports false
     * leaves the flag untouched.
     */
    private boolean degraded = false;

    public TxcDegradeChecker(String txcServerGroup, TxcUserDegrade userDegrade) {
        this.txcServerGroup = txcServerGroup;
        this.userDegrade = userDegrade;
    }

    public void init() {
        if (userDegrade == null) {
            return;
        }
        run();
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "txc-degrade-checker");
            t.setDaemon(true);
            return t;
        });
        // With a fixed delay, a slow isDegrade call pushes the next check back instead of
        // overlapping it.
        executor.scheduleWithFixedDelay(this, 1, 1, TimeUnit.SECONDS);
    }

    @Override
    public void run() {
        boolean degrade;
        try {
            degrade = userDegrade.isDegrade();
        } catch (Throwable e) {
            logger.warn("user degrade check of " + txcServerGroup + " failed: " + e.getMessage());
            // A failing switch leaves both flags as they were, and catching here keeps the
            // scheduled task alive, since scheduleWithFixedDelay stops repeating a task that
            // throws.
            return;
        }
        if (degrade != degraded) {
            logger.info("user degrade of " + txcServerGroup + " set to " + degrade);
            TxcClientContext.setUserDisableTxc(degrade);
            degraded = degrade;
        }
    }
}
