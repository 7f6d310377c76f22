/*
 * Keeps the client's degrade switch and, while it is set, probes the transaction server on one
 * background thread by beginning and committing an empty transaction. setTxcDegraded stores the
 * flag and, when TXC is not disabled and at least one event listener is registered in
 * TxcClientContext, hands this object to a single-thread executor. run then loops until the flag
 * is cleared. After each good probe it publishes a success event carrying a running count, and it
 * resets the count on failure. init acts only on its first call: it registers two config callbacks
 * that add or remove the auto-degrade and cluster-switch listeners, which are what let
 * setTxcDegraded start probing.
 */
package com.taobao.txc.client;

import com.taobao.txc.client.api.TxcApplicationContext;
import com.taobao.txc.client.api.TxcTransactionManager;
import com.taobao.txc.client.event.TxcTransactionBeginCheckSuccessEvent;
import com.taobao.txc.client.event.support.AutoDegradeHandler;
import com.taobao.txc.client.event.support.ClusterSwitch;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.config.IConfigCallback;
import com.taobao.txc.common.config.TxcConfigHolder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class TxcApplicationContextImpl implements Runnable, TxcApplicationContext {

    private static final LoggerWrap LOGGER = LoggerInit.logger;

    /**
     * Flipped by the first init call only, so the two config callbacks are registered once per
     * context.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     * the txc degraded switch
     */
    private volatile boolean txcDegraded = false;
    /**
     * whether the auto degrade feature is enabled
     */

    private boolean txcAutoDegradeUpgradeEnabled = false;
    /**
     * whether the cluster switch feature is enabled
     */

    private boolean txcClusterSwitchEnabled = false;

    /**
     * the txc transaction manager. we could use it to create txc transaction..
     */
    private TxcTransactionManager txcTransactionManager;

    /**
     * The manager given here is the one run uses for every probe transaction.
     */
    TxcApplicationContextImpl(TxcTransactionManager txcTransactionManager) {
        this.txcTransactionManager = txcTransactionManager;
    }

    @Override
    public TxcTransactionManager getTxcTransactionManager() {
        return txcTransactionManager;
    }

    @Override
    public boolean isTxcDegraded() {
        return txcDegraded;
    }

    @Override
    public void setTxcDegraded(boolean txcDegraded) {
        // Logged before the assignment so the message shows the old and the new value.
        LOGGER.info("TXC Degrade Switch is set from " + this.txcDegraded + " to " + txcDegraded);
        this.txcDegraded = txcDegraded;

        // The flag is already stored, but no probe loop is started, because its success events
        // would reach no listener.
        if (TxcClientContext.isTxcDisabled() || !TxcClientContext.anyTxcClientEventListener()) {
            LOGGER.info("TXC Transaction Checking Thread is NOT Triggered since No TxcClientEventListener is Listening.");
            return;
        }

        // Each call that gets this far queues another run. The single-thread executor starts it
        // only after any running loop ends, and it probes again only if the flag is still set by
        // then.
        executorService.submit(this);
        LOGGER.info("TXC Transaction Checking Thread is Triggered.");
    }

    @Override
    public boolean isTxcAutoDegradeUpgradeEnabled() {
        return txcAutoDegradeUpgradeEnabled;
    }

    public void init() {      // reads the config switches and registers the matching listeners
        if (initialized.compareAndSet(false, true)) {
            TxcConfigHolder.getInstance().getEnableDegrade(new IConfigCallback() {
                @Override
                public void callback(String content) {
                    try {
                        // Boolean.parseBoolean gives false for null or any text other than "true"
                        // (any case), so odd content turns the feature off rather than throwing.
                        txcAutoDegradeUpgradeEnabled = Boolean.parseBoolean(content);
                        LOGGER.info("Auto Degrade is " + (txcAutoDegradeUpgradeEnabled ? "enabled" : "disabled"));
                        if (txcAutoDegradeUpgradeEnabled) {
                            // Adding is a no-op when the listener is already present, so repeated
                            // "true" notifications register it once.
                            TxcClientContext.addSystemTxcClientEventListener(AutoDegradeHandler.get());
                        } else {
                            TxcClientContext.removeSystemTxcClientEventListener(AutoDegradeHandler.get());
                        }
                    } catch (Exception e) {
                        LOGGER.warn("Failed to parse txc.degrade.enable=" + content);
                    }
                }
            });
            TxcConfigHolder.getInstance().getEnableClusterSwitch(new IConfigCallback() {
                @Override
                public void callback(String content) {
                    try {
                        txcClusterSwitchEnabled = Boolean.parseBoolean(content);
                        LOGGER.info("Cluster Switch is " + (txcClusterSwitchEnabled ? "enabled" : "disabled"));
                        if (txcClusterSwitchEnabled) {
                            TxcClientContext.addSystemTxcClientEventListener(ClusterSwitch.get());
                        } else {
                            TxcClientContext.removeSystemTxcClientEventListener(ClusterSwitch.get());
                        }
                    } catch (Exception e) {
                        LOGGER.warn("Failed to parse txc.cluster.switch.enable=" + content);
                    }
                }
            });
            LOGGER.info("TxcApplicationContext inited.");
        } else {
            LOGGER.warn("TxcApplicationContext was ALREADY inited.");
        }
    }

    /**
     * One worker thread, so at most one probe loop runs at a time and further submissions wait in
     * its queue.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Consecutive successful probes since the last failure. Example: three successes send events
     * with 1, 2 and 3; a failure resets it to 0, so the next success sends 1.
     */
    private AtomicInteger continuousTxcServerAvailableCount = new AtomicInteger(0);

    @Override
    public void run() {
        // The loop re-reads the switch on each pass, so clearing it stops probing after the
        // current probe and sleep.
        while (isTxcDegraded()) {
                LOGGER.info("TXC Transaction Checking ...");
                try {
                    // Probe transaction with timeout 5000 and fixed group and name. A Throwable
                    // from begin, commit or any listener below counts as a failed probe.
                    txcTransactionManager.begin(5000, "TXC-SDK", "txcTransactionCheck");
                    txcTransactionManager.commit();
                    // Listeners run synchronously on this thread, so a slow listener delays the
                    // next probe and a throwing one resets the count.
                    TxcClientContext.publishEvent(new TxcTransactionBeginCheckSuccessEvent(this, continuousTxcServerAvailableCount.incrementAndGet()));             // publish Event
                    LOGGER.info("TXC Transaction Checking Success ... ");
                    try {
                        // Short pause between good probes; a failed probe waits 5000 ms instead.
                        // An interrupt only cuts the pause short and the loop goes on.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        LOGGER.warn("TXC Transaction Checking Sleep is interrupted ... " + e.getMessage());
                    }
                } catch (Throwable ex) {
                    LOGGER.info("TXC Transaction Checking Fail ... " + ex.getMessage());
                    // A failure breaks the success streak, so the next success starts counting
                    // from 1 again.
                    continuousTxcServerAvailableCount.set(0);
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        LOGGER.warn("TXC Transaction Checking Sleep is interrupted ... " + e.getMessage());
                    }
                }
        }
        LOGGER.info("TXC Transaction Checking End");
    }
}
