package com.taobao.txc.client.api;

/**
 * The client's transaction manager and its degrade switch.
 */
public interface TxcApplicationContext {

    TxcTransactionManager getTxcTransactionManager();

    boolean isTxcDegraded();

    void setTxcDegraded(boolean txcDegraded);

    /**
     * Whether the degrade switch may be cleared automatically. AutoDegradeHandler checks it before
     * upgrading.
     */
    boolean isTxcAutoDegradeUpgradeEnabled();
}
