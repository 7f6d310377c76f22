/*
 * Unchecked exception that can carry a TxcErrCode and an int result. Only the int constructor
 * changes result, so every other constructor leaves it at SYSTEMERROR's value, and errcode stays
 * null unless one of the two errcode constructors sets it.
 */
package com.taobao.txc.common.exception;

import com.taobao.txc.common.message.ResultCode;

/**
 * Unchecked exception of the client; carries an optional error code and the result code a branch
 * response reports (SYSTEMERROR unless given).
 */
public class TxcException extends RuntimeException {
    private TxcErrCode errcode;
    private int result = ResultCode.SYSTEMERROR.getValue();

    public TxcException(String message) {
        super(message);
    }

    public TxcException(Throwable cause) {
        super(cause);
    }

    public TxcException(Throwable cause, String message) {
        super(message, cause);
    }

    public TxcException(String message, TxcErrCode errcode) {
        super(message);
        this.errcode = errcode;
    }

    public TxcException(Throwable cause, String message, TxcErrCode errcode) {
        super(message, cause);
        this.errcode = errcode;
    }

    public TxcException(int result, String message) {
        super(message);
        this.result = result;
    }

    public TxcErrCode getErrcode() {
        return errcode;
    }

    public int getResult() {
        return result;
    }

    /**
     * Returns t itself when it already is a TxcException, subclasses such as TxcUnSupportException
     * included, so repeated wrapping keeps one layer and the original errcode and result; anything
     * else becomes the cause of a new exception with the SYSTEMERROR result and no errcode.
     */
    public static TxcException nestedException(Throwable t) {
        if (t instanceof TxcException) {
            return (TxcException) t;
        }
        return new TxcException(t);
    }
}
