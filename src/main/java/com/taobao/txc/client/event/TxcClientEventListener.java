package com.taobao.txc.client.event;

/**
 * Receives the events published through TxcClientContext. Spring beans of this type are
 * registered by the scanner.
 */
public interface TxcClientEventListener {

    /**
     * Events of any subtype arrive here. Implementations filter by type, as AutoDegradeHandler
     * does.
     */
    void onEvent(TxcClientEvent event);
}
