package com.taobao.txc.common.exception;

/**
 * Thrown where the client does not support an operation.
 */
public class TxcUnSupportException extends TxcException {
    public TxcUnSupportException() {
        // Fixed message, no error code, and result left at SYSTEMERROR.
        super("unsupported");
    }
}
