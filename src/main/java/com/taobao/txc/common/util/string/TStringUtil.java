package com.taobao.txc.common.util.string;

import java.util.ArrayList;
import java.util.List;

/**
 * SQL text helpers.
 */
public class TStringUtil {

    /**
     * Null-safe comparison of column names, ignoring case as MySQL does.
     */
    public static boolean equals(String a, String b) {
        if (a == null || b == null) {
            // Two nulls are equal; null and a name are not.
            return a == b;
        }
        return a.equalsIgnoreCase(b);
    }

    /**
     * Splits a multi-statement string on ';' outside quotes ('...', "...", `...`) and comments
     * (-- and # to the end of the line, /* ... *&#47;); parts are trimmed and empty ones dropped.
     */
    public static List<String> splitMultiSql(String sql) {
        // A null sql throws NullPointerException.
        List<String> list = new ArrayList<String>();
        int start = 0;
        int n = sql.length();
        for (int i = 0; i < n; i++) {
            char c = sql.charAt(i);
            if (c == '\'' || c == '"' || c == '`') {
                // Stops on the closing quote, which the loop's i++ then skips; an unclosed quote
                // runs to the end of the text.
                for (i++; i < n && sql.charAt(i) != c; i++) {
                    // A backslash escapes the next character in '...' and "...", but not in
                    // back-quoted names.
                    if (sql.charAt(i) == '\\' && c != '`') {
                        i++;
                    }
                }
            } else if (c == '#' || (c == '-' && sql.startsWith("--", i))) {
                // Any "--" starts a comment here, even without a following space.
                while (i < n && sql.charAt(i) != '\n') {
                    i++;
                }
            } else if (c == '/' && sql.startsWith("/*", i)) {
                int end = sql.indexOf("*/", i + 2);
                i = end < 0 ? n : end + 1;
            } else if (c == ';') {
                addPart(list, sql.substring(start, i));
                start = i + 1;
            }
        }
        // Text after the last ';' is the final part, e.g. "a; b;" gives [a, b].
        addPart(list, sql.substring(Math.min(start, n)));
        return list;
    }

    private static void addPart(List<String> list, String part) {
        part = part.trim();
        if (!part.isEmpty()) {
            list.add(part);
        }
    }
}
