package com.taobao.txc.parser.struct;

/**
 * Kind of a SQL statement. SELECT_FOR_UPDATE stands for every SELECT that is parsed: a locking
 * SELECT (FOR UPDATE, LOCK IN SHARE MODE) or one carrying a TXC hint. A plain SELECT is not parsed.
 */
public enum SqlType {
    /**
     * Codes are fixed by the constructor argument, so reordering the constants leaves value()
     * unchanged, unlike ordinal().
     */
    SELECT(0),
    INSERT(1),
    UPDATE(2),
    DELETE(3),
    SELECT_FOR_UPDATE(4),
    INSERT_ON_DUPLICATE_UPDATE(5);

    private final int value;

    SqlType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
