package com.taobao.txc.parser.hint;

/**
 * Reads the TXC hints, SQL comments opened by "/*+": TXC_RULE(col = col + 1) gives the rollback
 * rule of an UPDATE, TXC_RC asks for a read-committed SELECT. Hint names are matched in any case.
 */
public final class TxcHint {

    private static final String RULE = "/*+TXC_RULE(";
    private static final String RC = "/*+TXC_RC*/";

    private TxcHint() {
    }

    /**
     * The text inside TXC_RULE( .. ), or null without that hint.
     */
    public static String getTxcRule(String sql) {
        if (sql == null) {
            return null;
        }
        // Matching on the upper-cased copy makes the hint name case-insensitive; the rule text
        // itself is cut from sql with its case kept.
        String upper = sql.toUpperCase();
        int start = upper.indexOf(RULE);
        if (start < 0) {
            return null;
        }
        start += RULE.length();
        int end = upper.indexOf("*/", start);
        int close = end < 0 ? -1 : upper.lastIndexOf(')', end);
        if (close < start) {
            return null;
        }
        return sql.substring(start, close).trim();
    }

    public static boolean isReadCommitted(String sql) {
        return sql != null && sql.toUpperCase().contains(RC);
    }
}
