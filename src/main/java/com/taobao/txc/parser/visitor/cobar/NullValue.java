package com.taobao.txc.parser.visitor.cobar;

/**
 * Marks a value written as SQL NULL, as opposed to a value that is unknown (Java null).
 */
public final class NullValue {

    /**
     * There is a single instance, so callers compare against getNullValue() with ==.
     */
    private static final NullValue NULL_VALUE = new NullValue();

    private NullValue() {
    }

    public static NullValue getNullValue() {
        return NULL_VALUE;
    }

    @Override
    public String toString() {
        return "NULL";
    }
}
