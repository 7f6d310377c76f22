package com.alibaba.txc.parser.recognizer;

import com.alibaba.txc.parser.ast.stmt.SQLStatement;

import java.sql.SQLException;

/**
 * Entry point of the MySQL parser: one INSERT, UPDATE, DELETE, SELECT or UNION statement.
 */
public final class SQLParserDelegate {

    /**
     * Static entry point only; no instances.
     */
    private SQLParserDelegate() {
    }

    /**
     * @return the statement tree, never null
     * @throws SQLException for empty input, a syntax error or a construct the parser does not take
     */
    public static SQLStatement parse(String sql) throws SQLException {
        if (sql == null) {
            throw new SQLException("SQL is null");
        }
        // Runtime errors and stack overflow from deeply nested input both surface as SQLException
        // carrying the SQL text.
        try {
            return new MySQLParser(sql).parseStatement();
        } catch (RuntimeException | StackOverflowError e) {
            throw new SQLException("cannot parse SQL: " + sql, e);
        }
    }
}
