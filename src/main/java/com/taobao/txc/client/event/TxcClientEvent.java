package com.taobao.txc.client.event;

import java.util.EventObject;

/**
 * An event TxcClientContext publishes to the TxcClientEventListeners.
 */
public class TxcClientEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    /**
     * EventObject throws IllegalArgumentException when source is null.
     */
    public TxcClientEvent(Object source) {
        super(source);
    }
}
