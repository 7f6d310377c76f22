package com.alibaba.txc.parser.ast.stmt.dml;

import com.alibaba.txc.parser.ast.fragment.Limit;
import com.alibaba.txc.parser.ast.fragment.OrderBy;
import com.alibaba.txc.parser.ast.expression.misc.QueryExpression;
import com.alibaba.txc.parser.ast.stmt.SQLStatement;
import com.alibaba.txc.parser.visitor.SQLASTVisitor;

import java.util.List;

/**
 * s1 UNION [ALL|DISTINCT] s2 .. [ORDER BY ..] [LIMIT ..]. getUnionTypes holds the n-1 connectors as
 * written ("UNION", "UNION ALL", "UNION DISTINCT"); ORDER BY and LIMIT apply to the whole union.
 */
public class DMLSelectUnionStatement implements SQLStatement, QueryExpression {

    /**
     * Always one element longer than unionTypes; connector i joins statements i and i + 1, so "a
     * UNION ALL b UNION c" holds three selects and two connectors.
     */
    private final List<DMLSelectStatement> selectStmtList;
    private final List<String> unionTypes;
    /**
     * Null when the union has no trailing ORDER BY. The same holds for limit and a missing LIMIT.
     */
    private final OrderBy orderBy;
    private final Limit limit;

    public DMLSelectUnionStatement(List<DMLSelectStatement> selectStmtList, List<String> unionTypes,
                                   OrderBy orderBy, Limit limit) {
        this.selectStmtList = selectStmtList;
        this.unionTypes = unionTypes;
        this.orderBy = orderBy;
        this.limit = limit;
    }

    public List<DMLSelectStatement> getSelectStmtList() {
        return selectStmtList;
    }

    public List<String> getUnionTypes() {
        return unionTypes;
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
