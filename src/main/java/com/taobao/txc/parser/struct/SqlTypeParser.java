/*
 * Decides the SqlType of a statement from the upper-case word list built by words. That list skips
 * comments and quoted text, so keywords inside literals or comments do not count. getSqlType looks
 * at the first word and, for SELECT and INSERT, searches for runs of adjacent keywords.
 * isQuerySqlType then separates the two SELECT kinds from writes.
 */
package com.taobao.txc.parser.struct;

import com.taobao.txc.parser.hint.TxcHint;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Classifies SQL by its words, skipping comments, hints and quoted text. A SELECT that locks (FOR
 * UPDATE, LOCK IN SHARE MODE) or carries the TXC read-committed hint is SELECT_FOR_UPDATE.
 */
public final class SqlTypeParser {

    private SqlTypeParser() {
    }

    public static SqlType getSqlType(String sql) throws SQLException {
        List<String> words = words(sql);
        // An empty word list, as for null, blank or comment-only SQL, falls through to the
        // SQLException at the end.
        String first = words.isEmpty() ? "" : words.get(0);
        if ("SELECT".equals(first)) {
            if (TxcHint.isReadCommitted(sql) || contains(words, "FOR", "UPDATE") || contains(words, "LOCK", "IN", "SHARE", "MODE")) {
                return SqlType.SELECT_FOR_UPDATE;
            }
            return SqlType.SELECT;
        } else if ("INSERT".equals(first)) {
            return contains(words, "ON", "DUPLICATE", "KEY", "UPDATE") ? SqlType.INSERT_ON_DUPLICATE_UPDATE : SqlType.INSERT;
        } else if ("UPDATE".equals(first)) {
            return SqlType.UPDATE;
        } else if ("DELETE".equals(first)) {
            return SqlType.DELETE;
        }
        // Any other first word, such as REPLACE or CALL, is rejected.
        throw new SQLException("unsupported sql type: " + sql);
    }

    public static boolean isQuerySqlType(SqlType type) {
        return type == SqlType.SELECT || type == SqlType.SELECT_FOR_UPDATE;
    }

    private static boolean contains(List<String> words, String... seq) {
        // The words must appear back to back and in this order, so ON DUPLICATE KEY UPDATE matches
        // only as four adjacent words.
        return Collections.indexOfSubList(words, Arrays.asList(seq)) >= 0;
    }

    /**
     * Upper-case words outside comments and quoted text ('..', "..", `..`).
     */
    private static List<String> words(String sql) {
        List<String> words = new ArrayList<String>();
        int n = sql == null ? 0 : sql.length();
        int i = 0;
        while (i < n) {
            char c = sql.charAt(i);
            if (c == '/' && i + 1 < n && sql.charAt(i + 1) == '*') {
                int end = sql.indexOf("*/", i + 2);
                i = end < 0 ? n : end + 2;
            } else if (c == '#' || (sql.startsWith("--", i) && (i + 2 == n || Character.isWhitespace(sql.charAt(i + 2))))) {
                int end = sql.indexOf('\n', i);
                i = end < 0 ? n : end + 1;
            } else if (c == '\'' || c == '"' || c == '`') {
                i++;
                while (i < n && sql.charAt(i) != c) {
                    // A backslash skips the next character inside '..' and ".." but not inside
                    // back-quoted names; an unclosed quote runs to the end of the text.
                    i += sql.charAt(i) == '\\' && c != '`' ? 2 : 1;
                }
                // Steps past the closing quote.
                i++;
            } else if (Character.isLetterOrDigit(c) || c == '_' || c == '$') {
                int start = i;
                while (i < n && (Character.isLetterOrDigit(sql.charAt(i)) || sql.charAt(i) == '_' || sql.charAt(i) == '$')) {
                    i++;
                }
                // Word characters are letters, digits, _ and $, so t.col yields T and COL as
                // separate words.
                words.add(sql.substring(start, i).toUpperCase());
            } else {
                i++;
            }
        }
        return words;
    }
}
