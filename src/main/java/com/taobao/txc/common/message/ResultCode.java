package com.taobao.txc.common.message;

/**
 * Result of a request as the server or a resource manager reports it.
 */
public enum ResultCode {
    /**
     * Values start at 1, so an int result left at 0 matches none of them.
     */
    OK(1), SYSTEMERROR(2), LOGICERROR(3);

    private final int value;

    ResultCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
