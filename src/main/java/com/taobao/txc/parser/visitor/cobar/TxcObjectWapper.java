/*
 * Renders Java values as inline MySQL literals for SQL built from row images, such as the IN lists
 * of BaseVisitor.getWhereCondition. The value-only form picks a rendering by type. The attribute
 * form adds the name and switches to IS NULL for null values.
 */
package com.taobao.txc.parser.visitor.cobar;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.SimpleDateFormat;

/**
 * Writes bound values as MySQL literals: numbers bare, text quoted with quotes and backslashes
 * escaped, byte arrays as X'..', null and NullValue as NULL.
 */
public final class TxcObjectWapper {

    private TxcObjectWapper() {
    }

    public static void appendParamMarkerObject(Object value, StringBuilder sb) throws SQLException {
        if (value == null || value == NullValue.getNullValue()) {
            sb.append("NULL");
        } else if (value instanceof BigDecimal) {
            // toPlainString avoids exponent notation; for example, 1E+3 is written as 1000.
            sb.append(((BigDecimal) value).toPlainString());
        } else if (value instanceof Number || value instanceof Boolean) {
            sb.append(value);
        } else if (value instanceof byte[]) {
            sb.append("X'");
            for (byte b : (byte[]) value) {
                // Each byte becomes two hex digits, with negative bytes formatted unsigned; for
                // example, {10, -1} gives X'0AFF'.
                sb.append(String.format("%02X", b));
            }
            sb.append('\'');
        } else if (value instanceof java.util.Date && !(value instanceof java.sql.Date) && !(value instanceof java.sql.Time)
            && !(value instanceof java.sql.Timestamp)) {
            // A plain java.util.Date gets millisecond precision in the default time zone. The SQL
            // date types fall through to their own toString. A new formatter is created on each
            // call because SimpleDateFormat is not thread-safe.
            appendString(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format((java.util.Date) value), sb);
        } else {
            appendString(value.toString(), sb);
        }
    }

    /**
     * Writes attrName=literal, or attrName IS NULL for a NULL value.
     */
    public static void appendParamMarkerObject(String attrName, Object value, StringBuilder sb) throws SQLException {
        sb.append(attrName);
        if (value == null || value == NullValue.getNullValue()) {
            // Needed because col=NULL matches no row in SQL.
            sb.append(" IS NULL");
        } else {
            sb.append('=');
            appendParamMarkerObject(value, sb);
        }
    }

    private static void appendString(String text, StringBuilder sb) {
        sb.append('\'');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Example: O'Brien becomes 'O''Brien', and a\b becomes 'a\\b'.
            if (c == '\'') {
                sb.append("''");
            } else if (c == '\\') {
                sb.append("\\\\");
            } else {
                sb.append(c);
            }
        }
        sb.append('\'');
    }
}
