/*
 * Turns a parsed statement tree back into MySQL text by appending to one shared StringBuilder as
 * each node is visited. Statement visits write their keywords and clauses in MySQL order and hand
 * each sub-part either to accept or to a private helper. Every expression child goes through
 * printExpr, which compares the child's rank from precedence with a minimum chosen by its parent
 * and wraps the child in parentheses when it ranks lower. printBinary and the AND, unary and
 * ternary visits pick those minimums so that left-leaning chains print bare while right-nested or
 * weaker children are parenthesised. The builder is the only state, so output only grows across
 * visits.
 */
package com.alibaba.txc.parser.visitor;

import com.alibaba.txc.parser.ast.ASTNode;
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
import com.alibaba.txc.parser.ast.fragment.tableref.TableReferences;
import com.alibaba.txc.parser.ast.stmt.dml.DMLDeleteStatement;
import com.alibaba.txc.parser.ast.stmt.dml.DMLInsertStatement;
import com.alibaba.txc.parser.ast.stmt.dml.DMLSelectStatement;
import com.alibaba.txc.parser.ast.stmt.dml.DMLSelectUnionStatement;
import com.alibaba.txc.parser.ast.stmt.dml.DMLUpdateStatement;
import com.alibaba.txc.parser.util.Pair;

import java.util.List;

/**
 * Prints the tree back as MySQL text into appendable. Column identifiers and "?" are always printed
 * through accept, so a subclass overriding visit(Identifier) or visit(ParamMarker) changes every
 * occurrence; table names in FROM/INTO/UPDATE lists are printed as written. Operators get one space
 * on each side and parentheses only where precedence needs them.
 */
public class MySQLOutputASTVisitor implements SQLASTVisitor {

    /**
     * Every visit appends to this one builder and nothing clears it, so visiting a second tree
     * with the same instance continues after the first text.
     */
    protected StringBuilder appendable;

    public MySQLOutputASTVisitor(StringBuilder appendable) {
        this.appendable = appendable;
    }

    /**
     * Prints the nodes ", "-separated; a sub-query among them is parenthesised.
     */
    protected void printList(List<? extends ASTNode> list) {
        boolean first = true;
        for (ASTNode node : list) {
            if (!first) {
                appendable.append(", ");
            }
            first = false;
            // Expressions go through printExpr with minimum 1, so only a rank-0 query expression
            // gets parentheses; any other node is printed by its own visit.
            if (node instanceof Expression) {
                printExpr((Expression) node, 1);
            } else {
                node.accept(this);
            }
        }
    }

    /**
     * Binding strength as the parser reads it: a child weaker than its context gets parentheses.
     */
    private static int precedence(Expression e) {
        // Rank 0 is below every minimum used here, so a sub-query is always wrapped wherever it
        // appears as an operand or list item.
        if (e instanceof QueryExpression) {
            return 0;
        }
        if (e instanceof LogicalAndExpression) {
            return 30;
        }
        if (e instanceof TernaryOperatorExpression) {
            // BETWEEN ranks below the comparisons in MySQL's table: parenthesised under "=".
            return ((TernaryOperatorExpression) e).getOperator1().endsWith("BETWEEN") ? 50 : 65;
        }
        // NOT at 40 sits above AND (30) but below comparisons (60), so "NOT a = b" prints bare
        // while "NOT (a AND b)" keeps its parentheses; EXISTS ranks like a primary.
        if (e instanceof UnaryOperatorExpression) {
            String op = ((UnaryOperatorExpression) e).getOperator();
            return "NOT".equals(op) ? 40 : "EXISTS".equals(op) ? 200 : 130;
        }
        if (e instanceof BinaryOperatorExpression) {
            String op = ((BinaryOperatorExpression) e).getOperator();
            // Operators not listed fall to the default branch: names ending in LIKE, REGEXP or IN
            // (for example "NOT IN") rank 65, and all others, such as "=" or "<", rank 60.
            switch (op) {
            case "OR":
                return 10;
            case "XOR":
                return 20;
            case "|":
                return 70;
            case "&":
                return 80;
            case "<<":
            case ">>":
                return 90;
            case "+":
            case "-":
                return 100;
            case "*":
            case "/":
            case "%":
            case "DIV":
            case "MOD":
                return 110;
            case "^":
                return 120;
            default:
                return isPredicate(op) ? 65 : 60;
            }
        }
        // Identifiers, literals, functions, CASE and rows rank 200, so they are parenthesised only
        // under EXISTS, whose operand minimum is 201.
        return 200;
    }

    private static boolean isPredicate(String op) {
        return op.endsWith("LIKE") || op.endsWith("REGEXP") || op.endsWith("IN");
    }

    private void printExpr(Expression e, int minPrecedence) {
        // The comparison is strict, so a child of equal rank prints without parentheses; the
        // caller raises the minimum by one where equal rank must be wrapped.
        boolean paren = precedence(e) < minPrecedence;
        if (paren) {
            appendable.append('(');
        }
        e.accept(this);
        if (paren) {
            appendable.append(')');
        }
    }

    /**
     * Left operand minimum is the node's own rank, right is one higher, so equal-rank chains stay
     * left-associative: for "a - (b - c)" the inner "-" ranks 100, below the right minimum 101,
     * and keeps its parentheses, while "(a - b) - c" prints as "a - b - c".
     */
    private void printBinary(BinaryOperatorExpression node) {
        int p = precedence(node);
        String op = node.getOperator();
        // Predicates (rank 65) require both operands at 70 or above, so "a LIKE (b = c)" wraps the
        // comparison, while "|" (70) and stronger operators print bare.
        boolean predicate = p == 65;
        printExpr(node.getLeftOprand(), predicate ? 70 : p);
        appendable.append(' ').append(op).append(' ');
        // For a plain comparison (60) the right side needs 65, so "a = b = c" parsed as "(a = b) =
        // c" prints bare, but "a = (b = c)" keeps its parentheses.
        printExpr(node.getRightOprand(), predicate ? 70 : p == 60 ? 65 : p + 1);
    }

    /**
     * Writes the qualifier chain straight from getIdText without accept, so a subclass override of
     * visit(Identifier) does not reach table names; for example "db" parent of "t" gives "db.t".
     */
    private void printName(Identifier id) {
        if (id.getParent() != null) {
            printName(id.getParent());
            appendable.append('.');
        }
        appendable.append(id.getIdText());
    }

    /**
     * Each item's expression prints with minimum 1; a non-null String value follows after one
     * space.
     */
    private void printItems(String head, List<Pair<Expression, String>> items) {
        appendable.append(head);
        boolean first = true;
        for (Pair<Expression, String> item : items) {
            if (!first) {
                appendable.append(", ");
            }
            first = false;
            printExpr(item.getKey(), 1);
            if (item.getValue() != null) {
                appendable.append(' ').append(item.getValue());
            }
        }
    }

    /**
     * Keys go through accept, so an overridden visit(Identifier) applies to assigned columns;
     * values print at minimum 1, which wraps only sub-queries.
     */
    private void printPairs(List<Pair<Identifier, Expression>> pairs) {
        boolean first = true;
        for (Pair<Identifier, Expression> p : pairs) {
            if (!first) {
                appendable.append(", ");
            }
            first = false;
            p.getKey().accept(this);
            appendable.append(" = ");
            printExpr(p.getValue(), 1);
        }
    }

    /**
     * Clauses come out in MySQL's required order WHERE, ORDER BY, LIMIT; a null argument skips its
     * clause, which lets SELECT and UNION pass null for WHERE.
     */
    private void printTail(Expression where, OrderBy order, Limit limit) {
        if (where != null) {
            appendable.append(" WHERE ");
            printExpr(where, 1);
        }
        if (order != null) {
            appendable.append(' ');
            order.accept(this);
        }
        if (limit != null) {
            appendable.append(' ');
            limit.accept(this);
        }
    }

    @Override
    public void visit(Identifier node) {
        // The qualifier also goes through accept, so an override sees every part of a dotted
        // column name, not only the last.
        if (node.getParent() != null) {
            node.getParent().accept(this);
            appendable.append('.');
        }
        appendable.append(node.getIdText());
    }

    @Override
    public void visit(ParamMarker node) {
        appendable.append('?');
    }

    @Override
    public void visit(RowExpression node) {
        appendable.append('(');
        // The items print ", "-separated inside one pair of parentheses; a sub-query item gets its
        // own extra pair from printList.
        printList(node.getRowExprList());
        appendable.append(')');
    }

    @Override
    public void visit(KeywordExpression node) {
        appendable.append(node.getText());
    }

    @Override
    public void visit(LiteralNull node) {
        appendable.append("NULL");
    }

    @Override
    public void visit(LiteralNumber node) {
        appendable.append(node.getNumber());
    }

    @Override
    public void visit(LiteralString node) {
        // Single quotes are doubled, backslashes doubled, the NUL character becomes \0 and
        // character code 26 becomes \Z; every other character, including line breaks, is copied
        // unchanged.
        appendable.append('\'');
        String s = node.getString();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '\'':
                appendable.append("''");
                break;
            case '\\':
                appendable.append("\\\\");
                break;
            case 0:
                appendable.append("\\0");
                break;
            case 26:
                appendable.append("\\Z");
                break;
            default:
                appendable.append(c);
            }
        }
        appendable.append('\'');
    }

    @Override
    public void visit(CaseExpression node) {
        // With a value this prints the "CASE v WHEN ..." form; without one, each WHEN holds its
        // own condition. ELSE is left out when null.
        appendable.append("CASE");
        if (node.getValue() != null) {
            appendable.append(' ');
            printExpr(node.getValue(), 1);
        }
        for (Pair<Expression, Expression> when : node.getWhenList()) {
            appendable.append(" WHEN ");
            printExpr(when.getKey(), 1);
            appendable.append(" THEN ");
            printExpr(when.getValue(), 1);
        }
        if (node.getElseResult() != null) {
            appendable.append(" ELSE ");
            printExpr(node.getElseResult(), 1);
        }
        appendable.append(" END");
    }

    @Override
    public void visit(IntervalExpression node) {
        appendable.append("INTERVAL ");
        // Minimum 200 wraps anything but a primary, so a quantity "a + 1" prints as "INTERVAL (a +
        // 1)" followed by the unit.
        printExpr(node.getQuantity(), 200);
        appendable.append(' ').append(node.getUnit());
    }

    @Override
    public void visit(FunctionExpression node) {
        // The function name is appended as stored, and DISTINCT goes inside the parentheses before
        // the arguments; an empty argument list yields "name()".
        appendable.append(node.getFunctionName()).append('(');
        if (node.isDistinct()) {
            appendable.append("DISTINCT ");
        }
        printList(node.getArguments());
        appendable.append(')');
    }

    @Override
    public void visit(Now node) {
        // The cast picks the FunctionExpression overload at compile time, so this call does not
        // re-enter visit(Now).
        visit((FunctionExpression) node);
    }

    @Override
    public void visit(BinaryOperatorExpression node) {
        // The operator text comes from getOperator, so this and the three subclass overloads below
        // share printBinary and differ only in which rank precedence assigns.
        printBinary(node);
    }

    @Override
    public void visit(ArithmeticAddExpression node) {
        printBinary(node);
    }

    @Override
    public void visit(ArithmeticSubtractExpression node) {
        printBinary(node);
    }

    @Override
    public void visit(ComparisionEqualsExpression node) {
        printBinary(node);
    }

    @Override
    public void visit(LogicalAndExpression node) {
        // All getArity operands are printed flat with " AND " between them rather than as nested
        // pairs.
        for (int i = 0; i < node.getArity(); i++) {
            if (i > 0) {
                appendable.append(" AND ");
            }
            // Minimum 31 is one above AND's own rank, so a nested AND, OR or XOR operand is
            // parenthesised while NOT (40) and comparisons print bare.
            printExpr(node.getOperand(i), 31);
        }
    }

    @Override
    public void visit(UnaryOperatorExpression node) {
        String op = node.getOperator();
        appendable.append(op);
        // A space follows only word operators, so "NOT a" and "EXISTS (...)" are separated while
        // "-a" and "~a" are not.
        if (Character.isLetter(op.charAt(0))) {
            appendable.append(' ');
        }
        // "-" before another unary operator is parenthesised so "--" never starts a comment.
        printExpr(node.getOperand(), precedence(node) + 1);
    }

    @Override
    public void visit(TernaryOperatorExpression node) {
        // All three operands need rank 70, so "a BETWEEN b + 1 AND c" prints bare but a comparison
        // or predicate operand is wrapped.
        printExpr(node.getFirst(), 70);
        appendable.append(' ').append(node.getOperator1()).append(' ');
        printExpr(node.getSecond(), 70);
        appendable.append(' ').append(node.getOperator2()).append(' ');
        printExpr(node.getThird(), 70);
    }

    @Override
    public void visit(Limit node) {
        appendable.append("LIMIT ");
        // MySQL's "LIMIT offset, count" form: the offset comes first and is left out when null;
        // both parts go through accept, so a "?" marker prints through visit(ParamMarker).
        if (node.getOffset() != null) {
            node.getOffset().accept(this);
            appendable.append(", ");
        }
        node.getSize().accept(this);
    }

    @Override
    public void visit(OrderBy node) {
        // Each item's String, when present, follows its expression after one space.
        printItems("ORDER BY ", node.getItemList());
    }

    @Override
    public void visit(GroupBy node) {
        // WITH ROLLUP is appended after the last grouping item.
        printItems("GROUP BY ", node.getItemList());
        if (node.isWithRollup()) {
            appendable.append(" WITH ROLLUP");
        }
    }

    @Override
    public void visit(TableReferences node) {
        printList(node.getTableReferenceList());
    }

    @Override
    public void visit(TableRefFactor node) {
        // The table name bypasses visit(Identifier) via printName; an alias is always written with
        // an explicit AS.
        printName(node.getTable());
        if (node.getAlias() != null) {
            appendable.append(" AS ").append(node.getAlias());
        }
    }

    @Override
    public void visit(DMLDeleteStatement node) {
        appendable.append("DELETE ");
        // Modifiers appear in MySQL's fixed order LOW_PRIORITY, QUICK, IGNORE before FROM.
        if (node.isLowPriority()) {
            appendable.append("LOW_PRIORITY ");
        }
        if (node.isQuick()) {
            appendable.append("QUICK ");
        }
        if (node.isIgnore()) {
            appendable.append("IGNORE ");
        }
        appendable.append("FROM ");
        // Only the first entry of getTableNames is printed, followed by the WHERE, ORDER BY and
        // LIMIT tail.
        printName(node.getTableNames().get(0));
        printTail(node.getWhereCondition(), node.getOrderBy(), node.getLimit());
    }

    @Override
    public void visit(DMLInsertStatement node) {
        appendable.append("INSERT ");
        // Any mode not listed adds no priority keyword.
        switch (node.getMode()) {
        case LOW:
            appendable.append("LOW_PRIORITY ");
            break;
        case DELAY:
            appendable.append("DELAYED ");
            break;
        case HIGH:
            appendable.append("HIGH_PRIORITY ");
            break;
        default:
            break;
        }
        if (node.isIgnore()) {
            appendable.append("IGNORE ");
        }
        appendable.append("INTO ");
        printName(node.getTable());
        if (node.getColumnNameList() != null) {
            appendable.append(" (");
            printList(node.getColumnNameList());
            appendable.append(')');
        }
        // When a select source is set it is printed bare after the table and column list and
        // VALUES is skipped; otherwise each row prints as its own parenthesised list.
        if (node.getSelect() != null) {
            appendable.append(' ');
            node.getSelect().accept(this);
        } else {
            appendable.append(" VALUES ");
            printList(node.getRowList());
        }
        if (node.getDuplicateUpdate() != null) {
            appendable.append(" ON DUPLICATE KEY UPDATE ");
            printPairs(node.getDuplicateUpdate());
        }
    }

    @Override
    public void visit(DMLSelectStatement node) {
        DMLSelectStatement.SelectOption option = node.getOption();
        appendable.append("SELECT ");
        // Options are printed in MySQL's fixed order; the enum values are appended through their
        // string form, and ALL or UNDEF values print nothing.
        if (option.resultDup != DMLSelectStatement.SelectDuplicationStrategy.ALL) {
            appendable.append(option.resultDup).append(' ');
        }
        if (option.highPriority) {
            appendable.append("HIGH_PRIORITY ");
        }
        if (option.straightJoin) {
            appendable.append("STRAIGHT_JOIN ");
        }
        if (option.resultSize != DMLSelectStatement.SmallOrBigResult.UNDEF) {
            appendable.append(option.resultSize).append(' ');
        }
        if (option.sqlBufferResult) {
            appendable.append("SQL_BUFFER_RESULT ");
        }
        if (option.queryCache != DMLSelectStatement.QueryCacheStrategy.UNDEF) {
            appendable.append(option.queryCache).append(' ');
        }
        if (option.sqlCalcFoundRows) {
            appendable.append("SQL_CALC_FOUND_ROWS ");
        }
        boolean first = true;
        for (Pair<Expression, String> item : node.getSelectExprList()) {
            if (!first) {
                appendable.append(", ");
            }
            first = false;
            // Each select item prints at minimum 1, so a scalar sub-query item is parenthesised; a
            // non-null alias is written with AS.
            printExpr(item.getKey(), 1);
            if (item.getValue() != null) {
                appendable.append(" AS ").append(item.getValue());
            }
        }
        if (node.getTables() != null) {
            appendable.append(" FROM ");
            node.getTables().accept(this);
        }
        if (node.getWhere() != null) {
            appendable.append(" WHERE ");
            printExpr(node.getWhere(), 1);
        }
        if (node.getGroup() != null) {
            appendable.append(' ');
            node.getGroup().accept(this);
        }
        if (node.getHaving() != null) {
            appendable.append(" HAVING ");
            printExpr(node.getHaving(), 1);
        }
        // WHERE is passed as null because it was already printed ahead of GROUP BY and HAVING.
        printTail(null, node.getOrder(), node.getLimit());
        // The lock clause is printed last, after LIMIT, as MySQL requires.
        if (option.lockMode == DMLSelectStatement.LockMode.FOR_UPDATE) {
            appendable.append(" FOR UPDATE");
        } else if (option.lockMode == DMLSelectStatement.LockMode.LOCK_IN_SHARE_MODE) {
            appendable.append(" LOCK IN SHARE MODE");
        }
    }

    @Override
    public void visit(DMLSelectUnionStatement node) {
        List<DMLSelectStatement> list = node.getSelectStmtList();
        for (int i = 0; i < list.size(); i++) {
            DMLSelectStatement select = list.get(i);
            if (i > 0) {
                // getUnionTypes holds one entry per gap, so the i-th select is preceded by entry
                // i-1.
                appendable.append(' ').append(node.getUnionTypes().get(i - 1)).append(' ');
            }
            // A member with its own ORDER BY, LIMIT or lock clause is wrapped so those clauses
            // stay with it instead of binding to the whole union.
            boolean paren = select.getOrder() != null || select.getLimit() != null
                || select.getOption().lockMode != DMLSelectStatement.LockMode.UNDEF;
            if (paren) {
                appendable.append('(');
            }
            select.accept(this);
            if (paren) {
                appendable.append(')');
            }
        }
        // ORDER BY and LIMIT of the union itself follow the last member, outside any parentheses.
        printTail(null, node.getOrderBy(), node.getLimit());
    }

    @Override
    public void visit(DMLUpdateStatement node) {
        appendable.append("UPDATE ");
        if (node.isLowPriority()) {
            appendable.append("LOW_PRIORITY ");
        }
        if (node.isIgnore()) {
            appendable.append("IGNORE ");
        }
        if (node.isCommitOnSuccess()) {
            appendable.append("COMMIT_ON_SUCCESS ");
        }
        if (node.isRollbackOnFail()) {
            appendable.append("ROLLBACK_ON_FAIL ");
        }
        // The table list prints through visit(TableReferences), so table names appear as written
        // and aliases with AS.
        node.getTableRefs().accept(this);
        appendable.append(" SET ");
        printPairs(node.getValues());
        printTail(node.getWhere(), node.getOrderBy(), node.getLimit());
    }
}
