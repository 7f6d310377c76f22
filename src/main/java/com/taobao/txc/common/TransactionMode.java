package com.taobao.txc.common;

/**
 * Kind of branch a channel serves: automatic (AT) or manual (MT).
 */
public enum TransactionMode {
    /**
     * getValue returns 1 for AT and 2 for MT.
     */
    TXC_AT(1), TXC_MT(2);

    private final int value;

    TransactionMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
