package com.taobao.txc.common.exception;

import java.sql.SQLException;

/**
 * A statement met a lock held by another global transaction; the caller may retry.
 */
public class TxcLockConflictException extends SQLException {
    /**
     * Extends SQLException so it passes through JDBC call sites that only declare SQLException.
     */
    public TxcLockConflictException(Throwable cause) {
        super(cause);
    }
}
