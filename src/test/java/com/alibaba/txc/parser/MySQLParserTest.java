/*
 * Tests the SQL parser in two ways: by parsing with SQLParserDelegate and comparing the text
 * MySQLOutputASTVisitor renders, and by reading the built tree directly. The print helper is the
 * shared path: it parses one statement and appends the visitor's output to a StringBuilder. The
 * tests cover output normalisation, comment and hint handling, parameter numbering through visitor
 * overrides, literal typing, and the inputs that must be refused with SQLException.
 */
package com.alibaba.txc.parser;

import com.alibaba.txc.parser.ast.expression.logical.LogicalAndExpression;
import com.alibaba.txc.parser.ast.expression.primary.Identifier;
import com.alibaba.txc.parser.ast.expression.primary.ParamMarker;
import com.alibaba.txc.parser.ast.expression.primary.literal.LiteralNumber;
import com.alibaba.txc.parser.ast.stmt.SQLStatement;
import com.alibaba.txc.parser.ast.stmt.dml.DMLInsertStatement;
import com.alibaba.txc.parser.ast.stmt.dml.DMLSelectStatement;
import com.alibaba.txc.parser.ast.stmt.dml.DMLSelectUnionStatement;
import com.alibaba.txc.parser.ast.stmt.dml.DMLUpdateStatement;
import com.alibaba.txc.parser.recognizer.SQLParserDelegate;
import com.alibaba.txc.parser.recognizer.mysql.lexer.MySQLKeywords;
import com.alibaba.txc.parser.visitor.MySQLOutputASTVisitor;
import org.junit.Test;

import java.math.BigDecimal;
import java.sql.SQLException;

import static org.junit.Assert.*;

public class MySQLParserTest {

    private static String print(String sql) throws SQLException {
        StringBuilder sb = new StringBuilder();
        SQLParserDelegate.parse(sql).accept(new MySQLOutputASTVisitor(sb));
        return sb.toString();
    }

    /** Each pair: input, expected output; the output must also parse back to itself. */
    @Test
    public void printsStatementsAndExpressionsBack() throws SQLException {
        // The pairs check these normalisations: keywords upper-cased and AS inserted, "- -5"
        // folded to 5, needless parentheses dropped while those that change precedence are kept,
        // adjacent literals 'it''s' 'x' joined, LIMIT 5 OFFSET 10 printed as LIMIT 10, 5, INTO
        // added to INSERT, and a trailing semicolon dropped. The function name values keeps its
        // lower case. The Java text a\\_% is the SQL a\_%, which prints with its backslash
        // doubled.
        String[] cases = {
            "select a, b x, t.* from db.t t1 where a=1 and (b=2 or c<>3) and not d",
            "SELECT a, b AS x, t.* FROM db.t AS t1 WHERE a = 1 AND (b = 2 OR c <> 3) AND NOT d",
            "SELECT a FROM t WHERE a = 1 OR b = 2 AND c IS NOT NULL AND d NOT IN (1, 2) AND e BETWEEN 1 AND ?",
            "SELECT a FROM t WHERE a = 1 OR b = 2 AND c IS NOT NULL AND d NOT IN (1, 2) AND e BETWEEN 1 AND ?",
            "SELECT -a, - -5, 3 - -2, -(a+b), a*(b+c), (a*b)+c, a-(b-c), a DIV 2 MOD 3 FROM t",
            "SELECT -a, 5, 3 - -2, -(a + b), a * (b + c), a * b + c, a - (b - c), a DIV 2 MOD 3 FROM t",
            "SELECT COUNT(*), COUNT(DISTINCT a), CASE WHEN a > 1 THEN 'x' ELSE 'y' END FROM t "
                + "WHERE x LIKE 'a\\_%' ESCAPE '|' AND EXISTS (SELECT 1 FROM u) AND d > NOW() - INTERVAL 1 DAY "
                + "GROUP BY a WITH ROLLUP HAVING COUNT(*) > 1 ORDER BY a DESC LIMIT 5 OFFSET 10 FOR UPDATE",
            "SELECT COUNT(*), COUNT(DISTINCT a), CASE WHEN a > 1 THEN 'x' ELSE 'y' END FROM t "
                + "WHERE x LIKE 'a\\\\_%' ESCAPE '|' AND EXISTS (SELECT 1 FROM u) AND d > NOW() - INTERVAL 1 DAY "
                + "GROUP BY a WITH ROLLUP HAVING COUNT(*) > 1 ORDER BY a DESC LIMIT 10, 5 FOR UPDATE",
            "select a from t where s = 'it''s' 'x' and (a between 1 and 2) = 0 and w in (select id from u)"
                + " lock in share mode",
            "SELECT a FROM t WHERE s = 'it''sx' AND (a BETWEEN 1 AND 2) = 0 AND w IN (SELECT id FROM u)"
                + " LOCK IN SHARE MODE",
            "SELECT a FROM t UNION ALL SELECT b FROM u ORDER BY 1 LIMIT 3",
            "SELECT a FROM t UNION ALL SELECT b FROM u ORDER BY 1 LIMIT 3",
            "insert low_priority ignore t (id, `name`) values (1, 'a'), (?, DEFAULT) "
                + "on duplicate key update name = values(name)",
            "INSERT LOW_PRIORITY IGNORE INTO t (id, `name`) VALUES (1, 'a'), (?, DEFAULT) "
                + "ON DUPLICATE KEY UPDATE name = values(name)",
            "INSERT INTO t (a) SELECT x FROM u WHERE z = 1",
            "INSERT INTO t (a) SELECT x FROM u WHERE z = 1",
            "UPDATE t AS x SET x.a = x.a + 1, b = NOW() WHERE id = ? ORDER BY id LIMIT 1",
            "UPDATE t AS x SET x.a = x.a + 1, b = NOW() WHERE id = ? ORDER BY id LIMIT 1",
            "DELETE QUICK FROM db.t WHERE a > 1 ORDER BY a LIMIT 10;",
            "DELETE QUICK FROM db.t WHERE a > 1 ORDER BY a LIMIT 10",
        };
        for (int i = 0; i < cases.length; i += 2) {
            assertEquals(cases[i + 1], print(cases[i]));
            // Printing the expected text again must give the same text, so the output is stable
            // under parse and print.
            assertEquals(cases[i + 1], print(cases[i + 1]));
        }
    }

    @Test
    public void skipsCommentsAndReadsUpdateHints() throws SQLException {
        assertEquals("SELECT id FROM t WHERE a = 1",
            print("/*+TDDL({\"x\":1})*/ SELECT /* c */ id -- tail\n FROM t # more\n WHERE a = 1"));
        DMLUpdateStatement hinted = (DMLUpdateStatement) SQLParserDelegate.parse(
            "UPDATE /*+ COMMIT_ON_SUCCESS ROLLBACK_ON_FAIL */ t SET a = a - 1 WHERE id = 1");
        // This hint sets flags on the statement instead of appearing in the text; without it both
        // flags are false.
        assertTrue(hinted.isCommitOnSuccess() && hinted.isRollbackOnFail());
        DMLUpdateStatement plain = (DMLUpdateStatement) SQLParserDelegate.parse("UPDATE t SET a = 1");
        assertFalse(plain.isCommitOnSuccess() || plain.isRollbackOnFail());
    }

    /** Nested identifiers and markers go through the visitor's overridable methods, in order. */
    @Test
    public void numbersParametersAndVisitsNestedNodes() throws SQLException {
        SQLStatement st = SQLParserDelegate.parse("SELECT f(?), 'a?' FROM t WHERE b IN (?, (SELECT c FROM u "
            + "WHERE d = ?)) AND e = ? LIMIT ?");
        StringBuilder sb = new StringBuilder();
        // The overrides replace the output for markers and identifiers only, writing into the
        // visitor's appendable.
        st.accept(new MySQLOutputASTVisitor(sb) {
            @Override
            public void visit(ParamMarker node) {
                appendable.append('$').append(node.getParamIndex());
            }

            @Override
            public void visit(Identifier node) {
                appendable.append("T.").append(node.getIdText());
            }
        });
        // Markers are numbered 1 to 5 in text order, through the subquery, and the ? inside 'a?'
        // is not a marker; f, t and u are not printed through visit(Identifier).
        assertEquals("SELECT f($1), 'a?' FROM t WHERE T.b IN ($2, (SELECT T.c FROM u WHERE T.d = $3)) "
            + "AND T.e = $4 LIMIT $5", sb.toString());
    }

    @Test
    public void buildsTheTreeTheVisitorsRead() throws SQLException {
        DMLUpdateStatement up = (DMLUpdateStatement) SQLParserDelegate.parse(
            "UPDATE `db`.`t` SET a = 1 WHERE a = 1 AND (b = 2 AND c = 3)");
        // The parenthesised AND is flattened into one three-operand expression.
        assertEquals(3, ((LogicalAndExpression) up.getWhere()).getArity());
        DMLInsertStatement ins = (DMLInsertStatement) SQLParserDelegate.parse(
            "INSERT INTO t VALUES (7, 12345678901, 1.5, seq.NEXTVAL)");
        // With no column list the getter returns null, not an empty list.
        assertNull(ins.getColumnNameList());
        // The literal's type follows its size: 7 is an int, 12345678901 is too big for an int and
        // becomes a long, and 1.5 becomes a BigDecimal.
        assertEquals(7, ((LiteralNumber) ins.getRowList().get(0).getRowExprList().get(0)).getNumber());
        assertEquals(12345678901L, ((LiteralNumber) ins.getRowList().get(0).getRowExprList().get(1)).getNumber());
        assertEquals(new BigDecimal("1.5"), ((LiteralNumber) ins.getRowList().get(0).getRowExprList().get(2))
            .getNumber());
        // seq.NEXTVAL is read as an Identifier marked as a sequence call.
        assertTrue(((Identifier) ins.getRowList().get(0).getRowExprList().get(3)).isSequenceNextval());
        DMLSelectUnionStatement union = (DMLSelectUnionStatement) SQLParserDelegate.parse(
            "SELECT a FROM t UNION SELECT b FROM u LIMIT 1");
        // The trailing LIMIT belongs to the union as a whole, not to the last SELECT.
        assertNull(union.getSelectStmtList().get(1).getLimit());
        DMLSelectStatement sel = (DMLSelectStatement) SQLParserDelegate.parse("SELECT a FROM `my``t` x");
        // A backquoted name with a doubled backquote plus an alias still counts as one table.
        assertTrue(sel.getTables().isSingleTable());
        assertFalse(((DMLSelectStatement) SQLParserDelegate.parse("SELECT a FROM t, u")).getTables()
            .isSingleTable());
        // ORDER is reserved, while NAME is usable as a plain name.
        assertTrue(MySQLKeywords.DEFAULT_KEYWORDS.isKeyword("ORDER"));
        assertFalse(MySQLKeywords.DEFAULT_KEYWORDS.isKeyword("NAME"));
    }

    @Test
    public void rejectsWhatItDoesNotTakeWithSQLException() {
        // The list covers null, empty and comment-only input, plus syntax the grammar leaves out,
        // such as REPLACE, hex literals, user variables, index hints, multiple statements and
        // derived tables.
        String[] bad = {null, "", "/* only */", "REPLACE INTO t VALUES (1)", "SELECT a FROM t WHERE",
            "SELECT 'open", "SELECT a /* open", "SELECT 0x1F", "SELECT @v", "SELECT CAST(a AS CHAR) FROM t",
            "SELECT a FROM t USE INDEX (i)", "DELETE t FROM t JOIN u", "UPDATE t SET a = 1; SELECT 1",
            "SELECT a FROM t WHERE a = ANY (SELECT b FROM u)", "SELECT a FROM (SELECT 1) x",
            "SELECT a FROM t LIMIT 1.5", "SELECT order FROM t"};
        for (String sql : bad) {
            // Only SQLException counts; any other exception escapes the catch and fails the test.
            try {
                SQLParserDelegate.parse(sql);
                fail("accepted: " + sql);
            } catch (SQLException expected) {
                // rejected as required
            }
        }
    }
}
