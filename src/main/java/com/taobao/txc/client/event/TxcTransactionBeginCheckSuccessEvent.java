package com.taobao.txc.client.event;

/**
 * Published after each successful probe transaction while TXC is degraded.
 */
public class TxcTransactionBeginCheckSuccessEvent extends TxcClientEvent {
    private static final long serialVersionUID = 1L;

    /**
     * AutoDegradeHandler clears the degrade switch once this reaches 10, so a value of 10 on the
     * tenth probe is enough.
     */
    private final int continuousSuccessCount;

    public TxcTransactionBeginCheckSuccessEvent(Object source, int continuousSuccessCount) {
        super(source);
        this.continuousSuccessCount = continuousSuccessCount;
    }

    /**
     * Probes that succeeded in a row, this one included.
     */
    public int getContinuousSuccessCount() {
        return continuousSuccessCount;
    }
}
