/*
 * Immutable holder for a parsed SELECT whose clauses are stored and returned as given. Because it
 * is both an SQLStatement and a QueryExpression, the same node serves as a whole statement, as a
 * sub-query or as the source of INSERT .. SELECT. The modifiers and the lock clause live in a
 * separate SelectOption, and accept hands the node to the visitor's SELECT overload.
 */
package com.alibaba.txc.parser.ast.stmt.dml;

import com.alibaba.txc.parser.ast.expression.Expression;
import com.alibaba.txc.parser.ast.expression.misc.QueryExpression;
import com.alibaba.txc.parser.ast.fragment.GroupBy;
import com.alibaba.txc.parser.ast.fragment.Limit;
import com.alibaba.txc.parser.ast.fragment.OrderBy;
import com.alibaba.txc.parser.ast.fragment.tableref.TableReferences;
import com.alibaba.txc.parser.ast.stmt.SQLStatement;
import com.alibaba.txc.parser.util.Pair;
import com.alibaba.txc.parser.visitor.SQLASTVisitor;

import java.util.List;

/**
 * SELECT [options] expr [AS alias], .. [FROM ..] [WHERE ..] [GROUP BY ..] [HAVING ..] [ORDER BY ..]
 * [LIMIT ..] [FOR UPDATE | LOCK IN SHARE MODE]. Absent clauses are null; getTables is null for
 * SELECT without FROM.
 */
public class DMLSelectStatement implements SQLStatement, QueryExpression {

    public enum SelectDuplicationStrategy {
        ALL, DISTINCT, DISTINCTROW
    }

    public enum QueryCacheStrategy {
        UNDEF, SQL_CACHE, SQL_NO_CACHE
    }

    public enum SmallOrBigResult {
        UNDEF, SQL_SMALL_RESULT, SQL_BIG_RESULT
    }

    /**
     * Held in SelectOption even though FOR UPDATE and LOCK IN SHARE MODE are written at the end of
     * the statement.
     */
    public enum LockMode {
        UNDEF, FOR_UPDATE, LOCK_IN_SHARE_MODE
    }

    /**
     * Public mutable fields whose defaults describe a plain SELECT: ALL rows, no flags, and UNDEF
     * for the strategies and the lock mode. The statement keeps this object itself, so a field
     * changed later shows through getOption.
     */
    public static final class SelectOption {
        public SelectDuplicationStrategy resultDup = SelectDuplicationStrategy.ALL;
        public boolean highPriority = false;
        public boolean straightJoin = false;
        public SmallOrBigResult resultSize = SmallOrBigResult.UNDEF;
        public boolean sqlBufferResult = false;
        public QueryCacheStrategy queryCache = QueryCacheStrategy.UNDEF;
        public boolean sqlCalcFoundRows = false;
        public LockMode lockMode = LockMode.UNDEF;

        @Override
        public String toString() {
            return "SelectOption{resultDup=" + resultDup + ", highPriority=" + highPriority + ", straightJoin="
                + straightJoin + ", resultSize=" + resultSize + ", sqlBufferResult=" + sqlBufferResult
                + ", queryCache=" + queryCache + ", sqlCalcFoundRows=" + sqlCalcFoundRows + ", lockMode="
                + lockMode + "}";
        }
    }

    private final SelectOption option;
    /**
     * For SELECT a AS x, b this holds (a, "x") and (b, null).
     */
    private final List<Pair<Expression, String>> selectExprList;
    /**
     * Null without FROM; TableReferences.isSingleTable tells whether it names one table.
     */
    private final TableReferences tables;
    /**
     * An AND chain is a flattened LogicalAndExpression, e.g. of arity 3 for a = 1 AND b = 2 AND c
     * = 3.
     */
    private final Expression where;
    private final GroupBy group;
    private final Expression having;
    private final OrderBy order;
    /**
     * Limit with an optional offset; LIMIT 5, 10 has offset 5 and size 10.
     */
    private final Limit limit;

    public DMLSelectStatement(SelectOption option, List<Pair<Expression, String>> selectExprList,
                              TableReferences tables, Expression where, GroupBy group, Expression having,
                              OrderBy order, Limit limit) {
        this.option = option;
        this.selectExprList = selectExprList;
        this.tables = tables;
        this.where = where;
        this.group = group;
        this.having = having;
        this.order = order;
        this.limit = limit;
    }

    public SelectOption getOption() {
        return option;
    }

    /**
     * Each item pairs the expression with its alias as written, or null.
     */
    public List<Pair<Expression, String>> getSelectExprList() {
        return selectExprList;
    }

    public TableReferences getTables() {
        return tables;
    }

    public Expression getWhere() {
        return where;
    }

    public GroupBy getGroup() {
        return group;
    }

    public Expression getHaving() {
        return having;
    }

    public OrderBy getOrder() {
        return order;
    }

    public Limit getLimit() {
        return limit;
    }

    @Override
    public void accept(SQLASTVisitor visitor) {
        visitor.visit(this);
    }
}
