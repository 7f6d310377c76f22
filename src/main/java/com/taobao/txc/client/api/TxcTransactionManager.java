package com.taobao.txc.client.api;

/**
 * Starts and ends the global transaction of the current thread.
 */
public interface TxcTransactionManager {

    /**
     * Gets an xid from a server and binds it to this thread; group labels the transaction and
     * txcInst names the method that began it.
     */
    void begin(long timeout, String group, String txcInst);

    /**
     * Has the xid's server commit every branch, then unbinds the xid.
     */
    void commit();

    /**
     * Has the xid's server roll back every branch, then unbinds the xid.
     */
    void rollback();
}
