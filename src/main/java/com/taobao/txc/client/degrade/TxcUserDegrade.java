package com.taobao.txc.client.degrade;

/**
 * A user's switch, set on the scanner, that turns TXC off for this application.
 */
public interface TxcUserDegrade {

    /**
     * @return true while the application wants TXC off
     */
    boolean isDegrade();
}
