/*
 * Parses one DML statement into syntax-tree nodes. The constructor tokenizes the whole text up
 * front. parseStatement then dispatches on the first word to a statement method, which calls the
 * fragment helpers and the expression chain. That chain runs from expr down to primary, one method
 * per precedence level, each calling the next tighter level. All methods share the cursor pos;
 * match helpers advance it only on success, and predicate rewinds it after peeking at NOT. Exactly
 * one statement with an optional semicolon is accepted. A second parseStatement call on the same
 * instance would start at EOF.
 */
package com.alibaba.txc.parser.recognizer;

import com.alibaba.txc.parser.ast.expression.BinaryOperatorExpression;
import com.alibaba.txc.parser.ast.expression.Expression;
import com.alibaba.txc.parser.ast.expression.TernaryOperatorExpression;
import com.alibaba.txc.parser.ast.expression.UnaryOperatorExpression;
import com.alibaba.txc.parser.ast.expression.arithmeic.ArithmeticAddExpression;
import com.alibaba.txc.parser.ast.expression.arithmeic.ArithmeticSubtractExpression;
import com.alibaba.txc.parser.ast.expression.comparison.ComparisionEqualsExpression;
import com.alibaba.txc.parser.ast.expression.logical.LogicalAndExpression;
import com.alibaba.txc.parser.ast.expression.misc.QueryExpression;
import com.alibaba.txc.parser.ast.expression.primary.CaseExpression;
import com.alibaba.txc.parser.ast.expression.primary.Identifier;
import com.alibaba.txc.parser.ast.expression.primary.IntervalExpression;
import com.alibaba.txc.parser.ast.expression.primary.KeywordExpression;
import com.alibaba.txc.parser.ast.expression.primary.ParamMarker;
import com.alibaba.txc.parser.ast.expression.primary.RowExpression;
import com.alibaba.txc.parser.ast.expression.primary.function.FunctionExpression;
import com.alibaba.txc.parser.ast.expression.primary.function.datetime.Now;
import com.alibaba.txc.parser.ast.expression.primary.literal.LiteralNull;
import com.alibaba.txc.parser.ast.expression.primary.literal.LiteralNumber;
import com.alibaba.txc.parser.ast.expression.primary.literal.LiteralString;
import com.alibaba.txc.parser.ast.fragment.GroupBy;
import com.alibaba.txc.parser.ast.fragment.Limit;
import com.alibaba.txc.parser.ast.fragment.OrderBy;
import com.alibaba.txc.parser.ast.fragment.tableref.TableRefFactor;
import com.alibaba.txc.parser.ast.fragment.tableref.TableReference;
import com.alibaba.txc.parser.ast.fragment.tableref.TableReferences;
import com.alibaba.txc.parser.ast.stmt.SQLStatement;
import com.alibaba.txc.parser.ast.stmt.dml.DMLDeleteStatement;
import com.alibaba.txc.parser.ast.stmt.dml.DMLInsertStatement;
import com.alibaba.txc.parser.ast.stmt.dml.DMLSelectStatement;
import com.alibaba.txc.parser.ast.stmt.dml.DMLSelectUnionStatement;
import com.alibaba.txc.parser.ast.stmt.dml.DMLUpdateStatement;
import com.alibaba.txc.parser.recognizer.MySQLLexer.Kind;
import com.alibaba.txc.parser.recognizer.MySQLLexer.Token;
import com.alibaba.txc.parser.recognizer.mysql.lexer.MySQLKeywords;
import com.alibaba.txc.parser.util.Pair;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Recursive-descent parser for the DML subset: INSERT, UPDATE, DELETE, SELECT and UNION.
 * Operator precedence follows MySQL: OR, XOR, AND, NOT, comparison/IS, predicates (IN, BETWEEN,
 * LIKE, REGEXP), |, &amp;, shifts, + -, * / % DIV MOD, ^, unary.
 */
final class MySQLParser {

    /**
     * Function names whose call, or niladic bare use, yields a Now node instead of a generic
     * FunctionExpression.
     */
    private static final Set<String> NOW_NAMES = new HashSet<String>(Arrays.asList("NOW", "CURRENT_TIMESTAMP",
        "LOCALTIME", "LOCALTIMESTAMP"));
    /**
     * Names allowed without parentheses; a bare use becomes a zero-argument call.
     */
    private static final Set<String> NILADIC = new HashSet<String>(Arrays.asList("CURRENT_TIMESTAMP", "LOCALTIME",
        "LOCALTIMESTAMP", "CURRENT_DATE", "CURRENT_TIME", "CURRENT_USER", "UTC_DATE", "UTC_TIME", "UTC_TIMESTAMP"));
    /**
     * Binary comparison operators read left-associatively in comparison; "=" alone gets its own
     * node class.
     */
    private static final Set<String> COMPARISONS = new HashSet<String>(Arrays.asList("=", "<=>", "<>", "!=", "<",
        "<=", ">", ">="));

    private final String sql;
    private final List<Token> tokens;
    /**
     * Index of the next unread token; next never moves it past the EOF token.
     */
    private int pos;

    MySQLParser(String sql) throws SQLException {
        this.sql = sql;
        this.tokens = MySQLLexer.tokenize(sql);
    }

    SQLStatement parseStatement() throws SQLException {
        SQLStatement stmt;
        // A leading "(" allows a parenthesized SELECT or UNION as the whole statement.
        if (isWord("SELECT") || isOp("(")) {
            stmt = (SQLStatement) queryExpression();
        } else if (isWord("INSERT")) {
            stmt = insert();
        } else if (isWord("UPDATE")) {
            stmt = update();
        } else if (isWord("DELETE")) {
            stmt = delete();
        } else {
            throw error("unsupported statement");
        }
        // The trailing semicolon is optional, so the result is ignored.
        op(";");
        // Anything after the statement, as in "SELECT 1; SELECT 2", is rejected.
        if (peek().kind != Kind.EOF) {
            throw error("unexpected token");
        }
        return stmt;
    }

    // ---------------------------------------------------------------- token helpers

    private Token peek() {
        return tokens.get(pos);
    }

    /**
     * At EOF the same token is returned again without advancing, so callers can keep reading
     * safely at the end.
     */
    private Token next() {
        Token t = tokens.get(pos);
        if (t.kind != Kind.EOF) {
            pos++;
        }
        return t;
    }

    private boolean isWord(String upper) {
        return peek().is(Kind.WORD, upper);
    }

    private boolean isOp(String op) {
        return peek().is(Kind.OP, op);
    }

    /**
     * Consumes the token only on a match; on failure pos is unchanged.
     */
    private boolean word(String upper) {
        if (isWord(upper)) {
            pos++;
            return true;
        }
        return false;
    }

    private boolean op(String op) {
        if (isOp(op)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expectWord(String upper) throws SQLException {
        if (!word(upper)) {
            throw error(upper + " expected");
        }
    }

    private void expectOp(String op) throws SQLException {
        if (!op(op)) {
            throw error("'" + op + "' expected");
        }
    }

    /**
     * The message points at the current token, for example "identifier expected near 'FROM' at
     * position 7 in SQL: ...".
     */
    private SQLException error(String msg) {
        Token t = peek();
        return MySQLLexer.error(sql, t.pos, msg + (t.kind == Kind.EOF ? " at end" : " near '" + t.text + "'"));
    }

    /**
     * Only WORD tokens can be reserved; backtick-quoted names never are.
     */
    private static boolean reserved(Token t) {
        return t.kind == Kind.WORD && MySQLKeywords.DEFAULT_KEYWORDS.isKeyword(t.text.toUpperCase());
    }

    /**
     * A possibly qualified name (a, t.a, db.t.a, t.*); only the first part must not be reserved.
     */
    private Identifier name() throws SQLException {
        // Builds a left-nested Identifier chain: "db.t.*" becomes "*" under t under db, and "*" is
        // accepted only after a dot.
        Identifier id = null;
        while (true) {
            Token t = peek();
            if (id != null && t.is(Kind.OP, "*")) {
                next();
                return new Identifier(id, "*");
            }
            // Later parts may be reserved words, so "t.order" parses while a bare "order" does
            // not.
            if (t.kind != Kind.QUOTED_ID && (t.kind != Kind.WORD || (id == null && reserved(t)))) {
                throw error("identifier expected");
            }
            next();
            id = new Identifier(id, t.text);
            if (!op(".")) {
                return id;
            }
        }
    }

    /**
     * [AS] alias, or null; the alias is kept as written. A quoted string is an alias only after AS,
     * so typed literals such as DATE '2020-01-01' or _utf8'x' are rejected, not misread.
     */
    private String alias() throws SQLException {
        // AS is consumed first, so "AS" followed by no valid alias is an error rather than a
        // missing alias.
        boolean as = word("AS");
        Token t = peek();
        // A bare non-reserved word is an alias ("SELECT a b"); a reserved word such as FROM ends
        // the item instead.
        if (t.kind == Kind.QUOTED_ID || (as && t.kind == Kind.STRING) || (t.kind == Kind.WORD && !reserved(t))) {
            next();
            // Returned as written, including backticks or quotes.
            return t.text;
        }
        if (as) {
            throw error("alias expected");
        }
        return null;
    }

    // ---------------------------------------------------------------- statements

    private QueryExpression queryExpression() throws SQLException {
        // Connectors are collected one per UNION, so unionTypes ends up one shorter than selects.
        List<DMLSelectStatement> selects = new ArrayList<DMLSelectStatement>();
        List<String> unionTypes = new ArrayList<String>();
        boolean lastInParens;
        while (true) {
            // Records whether the latest term started with "(", which decides below who owns a
            // trailing ORDER BY or LIMIT.
            lastInParens = isOp("(");
            selects.add(selectTerm());
            if (!word("UNION")) {
                break;
            }
            // ALL is tried before DISTINCT; a bare UNION is stored as "UNION".
            unionTypes.add(word("ALL") ? "UNION ALL" : word("DISTINCT") ? "UNION DISTINCT" : "UNION");
        }
        // A lone select is returned as-is and keeps its own ORDER BY and LIMIT.
        if (selects.size() == 1) {
            return selects.get(0);
        }
        OrderBy order;
        Limit limit;
        // In "(SELECT ..) UNION (SELECT ..) ORDER BY x" the last term closed its parentheses, so
        // the trailing clauses are still unread and are parsed here.
        if (lastInParens) {
            order = orderBy();
            limit = limit();
        } else {
            // Without parentheses the trailing ORDER BY / LIMIT belong to the whole union.
            DMLSelectStatement s = selects.remove(selects.size() - 1);
            order = s.getOrder();
            limit = s.getLimit();
            // Rebuilt without order and limit so they are not applied twice: in "SELECT a FROM t
            // UNION SELECT b FROM u LIMIT 5", select() already took LIMIT 5 into the last term,
            // and it moves to the union.
            selects.add(new DMLSelectStatement(s.getOption(), s.getSelectExprList(), s.getTables(), s.getWhere(),
                s.getGroup(), s.getHaving(), null, null));
        }
        return new DMLSelectUnionStatement(selects, unionTypes, order, limit);
    }

    private DMLSelectStatement selectTerm() throws SQLException {
        if (op("(")) {
            QueryExpression q = queryExpression();
            expectOp(")");
            // A parenthesized union comes back as a DMLSelectUnionStatement, which this check
            // rejects.
            if (!(q instanceof DMLSelectStatement)) {
                throw error("nested UNION not supported");
            }
            return (DMLSelectStatement) q;
        }
        return select();
    }

    private DMLSelectStatement select() throws SQLException {
        expectWord("SELECT");
        DMLSelectStatement.SelectOption option = new DMLSelectStatement.SelectOption();
        // Modifiers may come in any order and repeat; a later duplicate strategy overwrites an
        // earlier one.
        while (true) {
            if (word("ALL")) {
                option.resultDup = DMLSelectStatement.SelectDuplicationStrategy.ALL;
            } else if (word("DISTINCT")) {
                option.resultDup = DMLSelectStatement.SelectDuplicationStrategy.DISTINCT;
            } else if (word("DISTINCTROW")) {
                option.resultDup = DMLSelectStatement.SelectDuplicationStrategy.DISTINCTROW;
            } else if (word("HIGH_PRIORITY")) {
                option.highPriority = true;
            } else if (word("STRAIGHT_JOIN")) {
                option.straightJoin = true;
            } else if (word("SQL_SMALL_RESULT")) {
                option.resultSize = DMLSelectStatement.SmallOrBigResult.SQL_SMALL_RESULT;
            } else if (word("SQL_BIG_RESULT")) {
                option.resultSize = DMLSelectStatement.SmallOrBigResult.SQL_BIG_RESULT;
            } else if (word("SQL_BUFFER_RESULT")) {
                option.sqlBufferResult = true;
            } else if (word("SQL_CACHE")) {
                option.queryCache = DMLSelectStatement.QueryCacheStrategy.SQL_CACHE;
            } else if (word("SQL_NO_CACHE")) {
                option.queryCache = DMLSelectStatement.QueryCacheStrategy.SQL_NO_CACHE;
            } else if (word("SQL_CALC_FOUND_ROWS")) {
                option.sqlCalcFoundRows = true;
            } else {
                break;
            }
        }
        List<Pair<Expression, String>> items = new ArrayList<Pair<Expression, String>>();
        do {
            // A bare "*" is taken only as a whole select item; "t.*" goes through expr down to
            // name.
            Expression e = op("*") ? new Identifier(null, "*") : expr();
            items.add(new Pair<Expression, String>(e, alias()));
        } while (op(","));
        // FROM is optional, so "SELECT 1" yields null tables.
        TableReferences tables = word("FROM") ? tableRefs() : null;
        Expression where = word("WHERE") ? expr() : null;
        GroupBy group = null;
        if (word("GROUP")) {
            expectWord("BY");
            // GROUP BY items reuse orderItems, so each may carry ASC or DESC.
            List<Pair<Expression, String>> list = orderItems();
            boolean rollup = false;
            if (word("WITH")) {
                expectWord("ROLLUP");
                rollup = true;
            }
            group = new GroupBy(list, rollup);
        }
        Expression having = word("HAVING") ? expr() : null;
        OrderBy order = orderBy();
        Limit limit = limit();
        // The lock clause is read only after LIMIT.
        if (word("FOR")) {
            expectWord("UPDATE");
            option.lockMode = DMLSelectStatement.LockMode.FOR_UPDATE;
        } else if (word("LOCK")) {
            expectWord("IN");
            expectWord("SHARE");
            expectWord("MODE");
            option.lockMode = DMLSelectStatement.LockMode.LOCK_IN_SHARE_MODE;
        }
        return new DMLSelectStatement(option, items, tables, where, group, having, order, limit);
    }

    private DMLInsertStatement insert() throws SQLException {
        expectWord("INSERT");
        // UNDEF when no priority word is given; at most one of the three is accepted.
        DMLInsertStatement.InsertMode mode = DMLInsertStatement.InsertMode.UNDEF;
        if (word("LOW_PRIORITY")) {
            mode = DMLInsertStatement.InsertMode.LOW;
        } else if (word("DELAYED")) {
            mode = DMLInsertStatement.InsertMode.DELAY;
        } else if (word("HIGH_PRIORITY")) {
            mode = DMLInsertStatement.InsertMode.HIGH;
        }
        boolean ignore = word("IGNORE");
        // INTO is optional.
        word("INTO");
        Identifier table = name();
        List<Identifier> columns = null;
        // "(" followed by SELECT starts a query, as in "INSERT INTO t (SELECT ..)", not a column
        // list; the lookahead stays in range because the current token is "(", not EOF.
        if (isOp("(") && !tokens.get(pos + 1).is(Kind.WORD, "SELECT")) {
            next();
            columns = new ArrayList<Identifier>();
            // "()" gives an empty, non-null column list.
            if (!op(")")) {
                do {
                    columns.add(name());
                } while (op(","));
                expectOp(")");
            }
        }
        List<RowExpression> rows = null;
        QueryExpression select = null;
        // VALUE and VALUES are synonyms; a "()" row yields an empty values list.
        if (word("VALUES") || word("VALUE")) {
            rows = new ArrayList<RowExpression>();
            do {
                expectOp("(");
                List<Expression> values = new ArrayList<Expression>();
                if (!op(")")) {
                    values = exprList();
                    expectOp(")");
                }
                rows.add(new RowExpression(values));
            } while (op(","));
        } else if (columns == null && word("SET")) {
            // INSERT .. SET a = 1, b = 2 is read as INSERT .. (a, b) VALUES (1, 2).
            columns = new ArrayList<Identifier>();
            List<Expression> values = new ArrayList<Expression>();
            for (Pair<Identifier, Expression> p : assignments()) {
                columns.add(p.getKey());
                values.add(p.getValue());
            }
            // The single row is held in an immutable singleton list.
            rows = Collections.singletonList(new RowExpression(values));
        } else if (isWord("SELECT") || isOp("(")) {
            // With a column list and SET, neither branch above matches, so the statement falls
            // through to the error below.
            select = queryExpression();
        } else {
            throw error("VALUES or SELECT expected");
        }
        List<Pair<Identifier, Expression>> duplicate = null;
        if (word("ON")) {
            expectWord("DUPLICATE");
            expectWord("KEY");
            expectWord("UPDATE");
            // duplicate stays null unless ON DUPLICATE KEY UPDATE is present.
            duplicate = assignments();
        }
        return new DMLInsertStatement(mode, ignore, table, columns, rows, select, duplicate);
    }

    /**
     * COMMIT_ON_SUCCESS and ROLLBACK_ON_FAIL are taken as modifiers or from a hint placed between
     * UPDATE and the table.
     */
    private DMLUpdateStatement update() throws SQLException {
        expectWord("UPDATE");
        boolean lowPriority = false;
        boolean ignore = false;
        boolean commitOnSuccess = false;
        boolean rollbackOnFail = false;
        while (true) {
            String hint = peek().hint == null ? "" : peek().hint.toUpperCase();
            commitOnSuccess |= hint.contains("COMMIT_ON_SUCCESS");
            rollbackOnFail |= hint.contains("ROLLBACK_ON_FAIL");
            if (word("LOW_PRIORITY")) {
                lowPriority = true;
            } else if (word("IGNORE")) {
                ignore = true;
            } else if (word("COMMIT_ON_SUCCESS")) {
                commitOnSuccess = true;
            } else if (word("ROLLBACK_ON_FAIL")) {
                rollbackOnFail = true;
            } else {
                break;
            }
        }
        // Several comma-separated tables with aliases are accepted here, unlike DELETE.
        TableReferences tables = tableRefs();
        expectWord("SET");
        List<Pair<Identifier, Expression>> values = assignments();
        Expression where = word("WHERE") ? expr() : null;
        OrderBy order = orderBy();
        Limit limit = limit();
        return new DMLUpdateStatement(lowPriority, ignore, commitOnSuccess, rollbackOnFail, tables, values, where,
            order, limit);
    }

    private DMLDeleteStatement delete() throws SQLException {
        expectWord("DELETE");
        boolean lowPriority = false;
        boolean quick = false;
        boolean ignore = false;
        while (true) {
            if (word("LOW_PRIORITY")) {
                lowPriority = true;
            } else if (word("QUICK")) {
                quick = true;
            } else if (word("IGNORE")) {
                ignore = true;
            } else {
                break;
            }
        }
        expectWord("FROM");
        // Exactly one table, with no alias, for DELETE.
        List<Identifier> tables = Collections.singletonList(name());
        Expression where = word("WHERE") ? expr() : null;
        OrderBy order = orderBy();
        Limit limit = limit();
        return new DMLDeleteStatement(lowPriority, quick, ignore, tables, where, order, limit);
    }

    // ---------------------------------------------------------------- fragments

    private List<Pair<Identifier, Expression>> assignments() throws SQLException {
        List<Pair<Identifier, Expression>> list = new ArrayList<Pair<Identifier, Expression>>();
        do {
            Identifier column = name();
            // Only "=" separates a column from its value.
            expectOp("=");
            list.add(new Pair<Identifier, Expression>(column, expr()));
        } while (op(","));
        return list;
    }

    /**
     * A comma list of tables with optional aliases; joins and derived tables are not taken.
     */
    private TableReferences tableRefs() throws SQLException {
        List<TableReference> list = new ArrayList<TableReference>();
        do {
            // DUAL becomes a plain unqualified identifier without going through name().
            Identifier table = word("DUAL") ? new Identifier(null, "DUAL") : name();
            list.add(new TableRefFactor(table, alias()));
        } while (op(","));
        return new TableReferences(list);
    }

    private OrderBy orderBy() throws SQLException {
        if (!word("ORDER")) {
            return null;
        }
        expectWord("BY");
        return new OrderBy(orderItems());
    }

    private List<Pair<Expression, String>> orderItems() throws SQLException {
        List<Pair<Expression, String>> list = new ArrayList<Pair<Expression, String>>();
        do {
            Expression e = expr();
            // dir is null when neither ASC nor DESC is written; no default is filled in.
            String dir = word("ASC") ? "ASC" : word("DESC") ? "DESC" : null;
            list.add(new Pair<Expression, String>(e, dir));
        } while (op(","));
        return list;
    }

    private Limit limit() throws SQLException {
        if (!word("LIMIT")) {
            return null;
        }
        // "LIMIT n" gives Limit(null, n), "LIMIT o, n" gives Limit(o, n) and "LIMIT n OFFSET o"
        // gives Limit(o, n), so "LIMIT 10 OFFSET 20" equals "LIMIT 20, 10".
        Expression first = limitOperand();
        if (op(",")) {
            return new Limit(first, limitOperand());
        }
        if (word("OFFSET")) {
            return new Limit(limitOperand(), first);
        }
        return new Limit(null, first);
    }

    private Expression limitOperand() throws SQLException {
        Token t = peek();
        if (t.kind == Kind.PARAM) {
            next();
            return new ParamMarker((Integer) t.value);
        }
        // Only integer literals or markers are allowed; decimals and signed values such as "-1"
        // raise the error below.
        if (t.kind == Kind.NUMBER && !(t.value instanceof BigDecimal)) {
            next();
            return new LiteralNumber((Number) t.value);
        }
        throw error("LIMIT takes an integer or '?'");
    }

    // ---------------------------------------------------------------- expressions

    private List<Expression> exprList() throws SQLException {
        List<Expression> list = new ArrayList<Expression>();
        do {
            list.add(expr());
        } while (op(","));
        return list;
    }

    private Expression expr() throws SQLException {
        Expression e = xorExpr();
        // "||" is read as logical OR, not string concatenation.
        while (word("OR") || op("||")) {
            e = new BinaryOperatorExpression(e, "OR", xorExpr());
        }
        return e;
    }

    private Expression xorExpr() throws SQLException {
        Expression e = andExpr();
        while (word("XOR")) {
            e = new BinaryOperatorExpression(e, "XOR", andExpr());
        }
        return e;
    }

    private Expression andExpr() throws SQLException {
        // Operands are flattened, so "(a AND b) AND c" becomes one LogicalAndExpression with three
        // operands.
        List<Expression> operands = new ArrayList<Expression>();
        do {
            Expression e = notExpr();
            if (e instanceof LogicalAndExpression) {
                LogicalAndExpression and = (LogicalAndExpression) e;
                for (int i = 0; i < and.getArity(); i++) {
                    operands.add(and.getOperand(i));
                }
            } else {
                operands.add(e);
            }
        } while (word("AND") || op("&&"));
        // A single operand is returned unwrapped, not as a one-operand AND.
        return operands.size() == 1 ? operands.get(0) : new LogicalAndExpression(operands);
    }

    private Expression notExpr() throws SQLException {
        if (word("NOT")) {
            // NOT binds looser than comparison, so "NOT a = b" is NOT (a = b); "NOT NOT a" nests
            // twice.
            return new UnaryOperatorExpression("NOT", notExpr());
        }
        return comparison();
    }

    private Expression comparison() throws SQLException {
        Expression e = predicate();
        while (true) {
            Token t = peek();
            // Left-associative: "a = b = c" becomes (a = b) = c.
            if (t.kind == Kind.OP && COMPARISONS.contains(t.text)) {
                next();
                // ANY, SOME and ALL are only peeked; the error is raised before they are consumed.
                if (isWord("ANY") || isWord("SOME") || isWord("ALL")) {
                    throw error("ANY/SOME/ALL not supported");
                }
                Expression right = predicate();
                e = "=".equals(t.text) ? new ComparisionEqualsExpression(e, right)
                    : new BinaryOperatorExpression(e, t.text, right);
            } else if (word("IS")) {
                String op = word("NOT") ? "IS NOT" : "IS";
                Expression right;
                if (word("NULL")) {
                    right = new LiteralNull();
                } else if (isWord("TRUE") || isWord("FALSE") || isWord("UNKNOWN")) {
                    // The right side is the keyword in upper case, so "is true" yields TRUE.
                    right = new KeywordExpression(next().text.toUpperCase());
                } else {
                    throw error("NULL, TRUE, FALSE or UNKNOWN expected");
                }
                e = new BinaryOperatorExpression(e, op, right);
            } else {
                return e;
            }
        }
    }

    private Expression predicate() throws SQLException {
        Expression e = bitOr();
        // pos is saved so that a NOT not followed by IN, BETWEEN, LIKE, REGEXP or RLIKE is given
        // back to the stream.
        int save = pos;
        String not = word("NOT") ? "NOT " : "";
        if (word("IN")) {
            expectOp("(");
            Expression right;
            // A SELECT inside the parentheses is a subquery; anything else is a value list, and
            // "IN ()" fails in expr.
            if (isWord("SELECT")) {
                right = queryExpression();
            } else {
                right = new RowExpression(exprList());
            }
            expectOp(")");
            return new BinaryOperatorExpression(e, not.concat("IN"), right);
        }
        if (word("BETWEEN")) {
            // Both bounds are parsed at bitOr level, so the AND here is the separator: "x BETWEEN
            // 1 AND 5 AND y" is (x BETWEEN 1 AND 5) AND y.
            Expression low = bitOr();
            expectWord("AND");
            return new TernaryOperatorExpression(e, not.concat("BETWEEN"), low, "AND", bitOr());
        }
        if (word("LIKE")) {
            Expression pattern = bitOr();
            if (word("ESCAPE")) {
                return new TernaryOperatorExpression(e, not.concat("LIKE"), pattern, "ESCAPE", bitOr());
            }
            return new BinaryOperatorExpression(e, not.concat("LIKE"), pattern);
        }
        if (isWord("REGEXP") || isWord("RLIKE")) {
            String op = next().text.toUpperCase();
            return new BinaryOperatorExpression(e, not.concat(op), bitOr());
        }
        // No predicate keyword followed, so any NOT taken above is returned to the stream.
        pos = save;
        return e;
    }

    private Expression bitOr() throws SQLException {
        Expression e = bitAnd();
        while (op("|")) {
            e = new BinaryOperatorExpression(e, "|", bitAnd());
        }
        return e;
    }

    private Expression bitAnd() throws SQLException {
        Expression e = shift();
        while (op("&")) {
            e = new BinaryOperatorExpression(e, "&", shift());
        }
        return e;
    }

    private Expression shift() throws SQLException {
        Expression e = additive();
        while (isOp("<<") || isOp(">>")) {
            e = new BinaryOperatorExpression(e, next().text, additive());
        }
        return e;
    }

    private Expression additive() throws SQLException {
        Expression e = multiplicative();
        while (true) {
            if (op("+")) {
                // Left-associative: "a - b + c" becomes (a - b) + c.
                e = new ArithmeticAddExpression(e, multiplicative());
            } else if (op("-")) {
                e = new ArithmeticSubtractExpression(e, multiplicative());
            } else {
                return e;
            }
        }
    }

    private Expression multiplicative() throws SQLException {
        // In line with the class comment, ^ binds tighter than * here, so "a * b ^ c" is a * (b ^
        // c).
        Expression e = bitXor();
        while (isOp("*") || isOp("/") || isOp("%") || isWord("DIV") || isWord("MOD")) {
            // Operator text is upper-cased, so "div" and "mod" are stored as DIV and MOD.
            e = new BinaryOperatorExpression(e, next().text.toUpperCase(), bitXor());
        }
        return e;
    }

    private Expression bitXor() throws SQLException {
        Expression e = unary();
        while (op("^")) {
            e = new BinaryOperatorExpression(e, "^", unary());
        }
        return e;
    }

    private Expression unary() throws SQLException {
        if (op("-")) {
            Expression e = unary();
            // Folds the minus into a numeric literal: "-2147483648" arrives as the Long
            // 2147483648, is negated and normalized back to an Integer, and "- -5" folds to 5.
            if (e instanceof LiteralNumber) {
                Number n = ((LiteralNumber) e).getNumber();
                return new LiteralNumber(n instanceof BigDecimal ? ((BigDecimal) n).negate()
                    : MySQLLexer.normalize(new BigInteger(n.toString()).negate()));
            }
            return new UnaryOperatorExpression("-", e);
        }
        if (op("+")) {
            // A unary plus is dropped and leaves no node.
            return unary();
        }
        // BINARY is treated as a prefix operator on the operand that follows.
        if (isOp("~") || isOp("!") || isWord("BINARY")) {
            String op = next().text.toUpperCase();
            return new UnaryOperatorExpression(op, unary());
        }
        return primary();
    }

    private Expression primary() throws SQLException {
        Token t = peek();
        switch (t.kind) {
        case PARAM:
            next();
            return new ParamMarker((Integer) t.value);
        case NUMBER:
            next();
            return new LiteralNumber((Number) t.value);
        case STRING:
            StringBuilder s = new StringBuilder();
            // Adjacent string literals are joined, so 'a' 'b' becomes "ab".
            while (peek().kind == Kind.STRING) {
                s.append((String) next().value);
            }
            return new LiteralString(s.toString());
        case QUOTED_ID:
            return name();
        case OP:
            // "(" is the only operator that can start an expression; any other operator falls
            // through to the error.
            if (!op("(")) {
                break;
            }
            Expression e;
            if (isWord("SELECT")) {
                e = queryExpression();
            } else {
                List<Expression> list = exprList();
                // "(a)" unwraps to a, while "(a, b)" becomes a RowExpression.
                e = list.size() == 1 ? list.get(0) : new RowExpression(list);
            }
            expectOp(")");
            return e;
        case WORD:
            return wordPrimary(t);
        default:
            break;
        }
        throw error("expression expected");
    }

    private Expression wordPrimary(Token t) throws SQLException {
        String upper = t.text.toUpperCase();
        // One token of lookahead for "(" separates a call from a name; the index stays in range
        // because the current token is a WORD, not EOF.
        boolean call = tokens.get(pos + 1).is(Kind.OP, "(");
        if (word("NULL")) {
            return new LiteralNull();
        }
        // A bare DEFAULT is a keyword, while "DEFAULT(col)" is parsed as a function call.
        if (word("TRUE") || word("FALSE") || (!call && word("DEFAULT"))) {
            return new KeywordExpression(upper);
        }
        if (word("CASE")) {
            // A simple CASE has an operand before the first WHEN; a searched CASE starts with
            // WHEN, and value is then null.
            Expression value = isWord("WHEN") ? null : expr();
            List<Pair<Expression, Expression>> whens = new ArrayList<Pair<Expression, Expression>>();
            while (word("WHEN")) {
                Expression when = expr();
                expectWord("THEN");
                whens.add(new Pair<Expression, Expression>(when, expr()));
            }
            if (whens.isEmpty()) {
                throw error("WHEN expected");
            }
            Expression otherwise = word("ELSE") ? expr() : null;
            expectWord("END");
            return new CaseExpression(value, whens, otherwise);
        }
        if (word("EXISTS")) {
            expectOp("(");
            QueryExpression q = queryExpression();
            expectOp(")");
            return new UnaryOperatorExpression("EXISTS", q);
        }
        if (word("INTERVAL")) {
            // The quantity is a full expression, and any single word is accepted as the unit, as
            // in "INTERVAL 1 DAY".
            Expression quantity = expr();
            if (peek().kind != Kind.WORD) {
                throw error("interval unit expected");
            }
            return new IntervalExpression(quantity, next().text.toUpperCase());
        }
        if (call) {
            // Skips the function name and its "(".
            next();
            next();
            boolean distinct = false;
            List<Expression> args = new ArrayList<Expression>();
            // "COUNT(*)" stores the star as a KeywordExpression argument.
            if (op("*")) {
                args.add(new KeywordExpression("*"));
                expectOp(")");
            } else if (!op(")")) {
                // DISTINCT is accepted before the arguments of any function, not only aggregates.
                distinct = word("DISTINCT");
                args = exprList();
                expectOp(")");
            }
            if (NOW_NAMES.contains(upper)) {
                // Now and FunctionExpression keep the name as written, not upper-cased.
                return new Now(t.text, args);
            }
            return new FunctionExpression(t.text, distinct, args);
        }
        // A bare niladic name becomes a zero-argument node: "CURRENT_DATE" becomes a
        // FunctionExpression, while "CURRENT_TIMESTAMP" becomes Now.
        if (NILADIC.contains(upper)) {
            next();
            List<Expression> none = new ArrayList<Expression>();
            return NOW_NAMES.contains(upper) ? new Now(t.text, none) : new FunctionExpression(t.text, false, none);
        }
        // Any other word is read as a column name, where name() rejects a reserved first part.
        return name();
    }
}
