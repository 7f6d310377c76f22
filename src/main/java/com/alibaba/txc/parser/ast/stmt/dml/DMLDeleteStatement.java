/*
 * Immutable holder for a parsed DELETE: the constructor stores the modifier flags, table names,
 * WHERE condition, ORDER BY and LIMIT as given. The getters return the same references, the table
 * list included, without copying. accept hands the node to the visitor's DELETE overload.
 */
package com.alibaba.txc.parser.ast.stmt.dml;

import com.alibaba.txc.parser.ast.expression.Expression;
import com.alibaba.txc.parser.ast.expression.primary.Identifier;
import com.alibaba.txc.parser.ast.fragment.Limit;
import com.alibaba.txc.parser.ast.fragment.OrderBy;
import com.alibaba.txc.parser.ast.stmt.SQLStatement;
import com.alibaba.txc.parser.visitor.SQLASTVisitor;

import java.util.List;

/**
 * DELETE [LOW_PRIORITY] [QUICK] [IGNORE] FROM tbl [WHERE ..] [ORDER BY ..] [LIMIT ..].
 */
public class DMLDeleteStatement implements SQLStatement {

    /**
     * One flag per modifier keyword, true when that keyword was written.
     */
    private final boolean lowPriority;
    private final boolean quick;
    private final boolean ignore;
    /**
     * Identifiers keep qualifiers as parents, so db.t is t with parent db.
     */
    private final List<Identifier> tableNames;
    private final Expression whereCondition;
    private final OrderBy orderBy;
    /**
     * Limit keeps an optional offset and a size, each a number literal or a ParamMarker.
     */
    private final Limit limit;

    public DMLDeleteStatement(boolean lowPriority, boolean quick, boolean ignore, List<Identifier> tableNames,
                              Expression whereCondition, OrderBy orderBy, Limit limit) {
        this.lowPriority = lowPriority;
        this.quick = quick;
        this.ignore = ignore;
        this.tableNames = tableNames;
        this.whereCondition = whereCondition;
        this.orderBy = orderBy;
        this.limit = limit;
    }

    public boolean isLowPriority() {
        return lowPriority;
    }

    public boolean isQuick() {
        return quick;
    }

    public boolean isIgnore() {
        return ignore;
    }

    public List<Identifier> getTableNames() {
        return tableNames;
    }

    public Expression getWhereCondition() {
        return whereCondition;
    }

    public OrderBy getOrderBy() {
        return orderBy;
    }

    public Limit getLimit() {
        return limit;
    }

    @Override
    public void accept(SQLASTVisitor visitor) {
        visitor.visit(this);
    }
}
