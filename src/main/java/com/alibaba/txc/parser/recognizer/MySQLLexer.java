package com.alibaba.txc.parser.recognizer;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Splits MySQL text into tokens. Whitespace and comments are dropped (the text of "/*+ .. *&#47;"
 * hints is kept on the token that follows them); "?" markers are numbered from 1 in textual order.
 */
final class MySQLLexer {

    /**
     * WORD covers both keywords and plain identifiers; the parser tells them apart by text and by
     * MySQLKeywords.
     */
    enum Kind {
        WORD, QUOTED_ID, STRING, NUMBER, PARAM, OP, EOF
    }

    static final class Token {
        final Kind kind;
        final String text;
        final int pos;
        /**
         * Decoded payload: the unescaped contents for STRING, a Number for NUMBER, the 1-based
         * Integer index for PARAM, otherwise null.
         */
        Object value;
        String hint;

        Token(Kind kind, String text, int pos) {
            this.kind = kind;
            this.text = text;
            this.pos = pos;
        }

        /**
         * Case-insensitive text match on one kind; callers pass the keyword or operator in upper
         * case.
         */
        boolean is(Kind k, String upper) {
            return kind == k && text.equalsIgnoreCase(upper);
        }
    }

    /**
     * The first operator that startsWith matches wins, so each longer operator is listed before
     * its prefixes: "a<=>b" gives one "<=>" token, not "<=" and then ">".
     */
    private static final String[] OPERATORS = {"<=>", "<>", "!=", "<=", ">=", "<<", ">>", "&&", "||", "(", ")", ",",
        ".", "*", "+", "-", "/", "%", "=", "<", ">", "!", "~", "^", "&", "|", ";"};

    private MySQLLexer() {
    }

    static List<Token> tokenize(String sql) throws SQLException {
        List<Token> tokens = new ArrayList<Token>();
        StringBuilder hint = null;
        int params = 0;
        int n = sql.length();
        int i = 0;
        while (true) {
            while (i < n && Character.isWhitespace(sql.charAt(i))) {
                i++;
            }
            if (i >= n) {
                break;
            }
            char c = sql.charAt(i);
            // 0 marks "no next character", so the two-character tests below fail at the end of
            // input without extra bounds checks.
            char c1 = i + 1 < n ? sql.charAt(i + 1) : 0;
            if (c == '/' && c1 == '*') {
                int end = sql.indexOf("*/", i + 2);
                if (end < 0) {
                    throw error(sql, i, "unclosed comment");
                }
                if (i + 2 < n && sql.charAt(i + 2) == '+') {
                    hint = (hint == null ? new StringBuilder() : hint.append(' ')).append(sql, i + 3, end);
                }
                i = end + 2;
                continue;
            }
            // "--" starts a comment only when followed by whitespace or end of input, so "a--1"
            // lexes as a, -, -, 1.
            if (c == '#' || (c == '-' && c1 == '-' && (i + 2 >= n || Character.isWhitespace(sql.charAt(i + 2))))) {
                // Stops on the newline without consuming it; the whitespace skip at the top of the
                // loop eats it.
                while (i < n && sql.charAt(i) != '\n') {
                    i++;
                }
                continue;
            }
            int start = i;
            Token token;
            if (c == '`') {
                i = closing(sql, i, '`');
                // The text keeps the backticks and any doubled backticks exactly as written;
                // nothing is unescaped.
                token = new Token(Kind.QUOTED_ID, sql.substring(start, i), start);
            } else if (c == '\'' || c == '"') {
                StringBuilder value = new StringBuilder();
                // The text keeps the raw quoted form, while value receives the unescaped contents.
                i = string(sql, i, value);
                token = new Token(Kind.STRING, sql.substring(start, i), start);
                token.value = value.toString();
            } else if (isDigit(c) || (c == '.' && isDigit(c1))) {
                i = number(sql, i);
                // A number running straight into an identifier character, such as "1abc" or
                // "0x1F", is rejected rather than split into two tokens.
                if (i < n && isIdentChar(sql.charAt(i))) {
                    throw error(sql, start, "unsupported literal");
                }
                token = new Token(Kind.NUMBER, sql.substring(start, i), start);
                token.value = toNumber(token.text);
            } else if (isIdentChar(c)) {
                while (i < n && isIdentChar(sql.charAt(i))) {
                    i++;
                }
                token = new Token(Kind.WORD, sql.substring(start, i), start);
            } else if (c == '?') {
                i++;
                token = new Token(Kind.PARAM, "?", start);
                // Pre-increment, so the first "?" gets 1, the second 2, and so on, in textual
                // order.
                token.value = ++params;
            } else {
                token = null;
                for (String op : OPERATORS) {
                    if (sql.startsWith(op, i)) {
                        i += op.length();
                        token = new Token(Kind.OP, op, start);
                        break;
                    }
                }
                if (token == null) {
                    throw error(sql, start, "unexpected character '" + c + "'");
                }
            }
            // The pending hint is moved onto exactly one token and then cleared.
            token.hint = hint == null ? null : hint.toString();
            hint = null;
            tokens.add(token);
        }
        // EOF sits at position n, so errors at the end report the SQL length.
        Token eof = new Token(Kind.EOF, "", n);
        eof.hint = hint == null ? null : hint.toString();
        tokens.add(eof);
        return tokens;
    }

    static SQLException error(String sql, int pos, String msg) {
        return new SQLException(msg + " at position " + pos + " in SQL: " + sql);
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    private static boolean isIdentChar(char c) {
        // Every character at or above 0x80 counts, so non-ASCII names are accepted without further
        // checks.
        return c == '_' || c == '$' || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || isDigit(c) || c >= 0x80;
    }

    /**
     * Index after the closing quote; a doubled quote stands for one.
     */
    private static int closing(String sql, int i, char quote) throws SQLException {
        int n = sql.length();
        for (int j = i + 1; j < n; j++) {
            if (sql.charAt(j) == quote) {
                // A doubled quote is skipped as one character and does not close the identifier.
                if (j + 1 < n && sql.charAt(j + 1) == quote) {
                    j++;
                } else {
                    return j + 1;
                }
            }
        }
        // Reached only when the input ends before a lone closing quote; the position reported is
        // that of the opening quote.
        throw error(sql, i, "unclosed quote");
    }

    /**
     * Decodes a single- or double-quoted string into value and returns the index after the closing
     * quote. "\%" and "\_" keep their backslash so LIKE patterns still see them escaped. Any other
     * escaped character stands for itself, so "\'" gives "'". A backslash as the last character is
     * appended literally, and the loop then ends in the unclosed error.
     */
    private static int string(String sql, int i, StringBuilder value) throws SQLException {
        char quote = sql.charAt(i);
        int n = sql.length();
        for (int j = i + 1; j < n; j++) {
            char c = sql.charAt(j);
            if (c == quote) {
                // Doubled quote: "'it''s'" decodes to it's.
                if (j + 1 < n && sql.charAt(j + 1) == quote) {
                    value.append(quote);
                    j++;
                } else {
                    return j + 1;
                }
            } else if (c == '\\' && j + 1 < n) {
                char e = sql.charAt(++j);
                switch (e) {
                case '0':
                    value.append('\0');
                    break;
                case 'b':
                    value.append('\b');
                    break;
                case 'n':
                    value.append('\n');
                    break;
                case 'r':
                    value.append('\r');
                    break;
                case 't':
                    value.append('\t');
                    break;
                case 'Z':
                    value.append((char) 26);
                    break;
                case '%':
                case '_':
                    value.append('\\').append(e);
                    break;
                default:
                    value.append(e);
                }
            } else {
                value.append(c);
            }
        }
        throw error(sql, i, "unclosed string");
    }

    /**
     * Consumes digits, an optional "." fraction and an exponent only when digits follow it:
     * "1.5e-3" is taken whole, while in "2e+" the scan stops before "e".
     */
    private static int number(String sql, int i) {
        int n = sql.length();
        while (i < n && isDigit(sql.charAt(i))) {
            i++;
        }
        if (i < n && sql.charAt(i) == '.') {
            i++;
            while (i < n && isDigit(sql.charAt(i))) {
                i++;
            }
        }
        if (i < n && (sql.charAt(i) == 'e' || sql.charAt(i) == 'E')) {
            int j = i + 1;
            if (j < n && (sql.charAt(j) == '+' || sql.charAt(j) == '-')) {
                j++;
            }
            if (j < n && isDigit(sql.charAt(j))) {
                i = j;
                while (i < n && isDigit(sql.charAt(i))) {
                    i++;
                }
            }
        }
        return i;
    }

    /**
     * Plain digit runs become a normalized BigInteger; any "." or exponent gives a BigDecimal, so
     * "10" is Integer while "10.0" and "1e3" are BigDecimal.
     */
    private static Number toNumber(String text) {
        for (int k = 0; k < text.length(); k++) {
            if (!isDigit(text.charAt(k))) {
                return new BigDecimal(text);
            }
        }
        return normalize(new BigInteger(text));
    }

    /**
     * Integer when the value fits, else Long, else the BigInteger itself.
     */
    static Number normalize(BigInteger v) {
        // bitLength excludes the sign bit: 2147483647 has 31 bits and becomes Integer, 2147483648
        // has 32 and becomes Long, and -2147483648 has 31 and stays Integer.
        if (v.bitLength() < 32) {
            return v.intValue();
        }
        return v.bitLength() < 64 ? (Number) v.longValue() : v;
    }
}
