/*
 * Maps each supported database kind to a fixed integer code, with lookup from code back to the
 * constant.
 */
package com.taobao.txc.resourcemanager.jdbc;

import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.common.exception.TxcException;

public enum TxcDbType {
    ORACLE(0),
    MYSQL(1),
    POSTGRESQL(2),
    OCEANBASE(3),
    H2(4),
    PETADATA(5),
    POLARDB_O(6)
    ;
    private int code;

    TxcDbType(int code) {
        this.code = code;
    }

    public int value() {
        return code;
    }

    /**
     * Scans every constant in turn; an unknown code such as 7 throws TxcException with
     * InvalidDbType.
     */
    public static TxcDbType valueOf(int code) {
        for (TxcDbType t : TxcDbType.values()) {
            if (t.value() == code) {
                return t;
            }
        }

        throw new TxcException("Invalid SqlType:" + code, TxcErrCode.InvalidDbType);
    }

}
