package com.alibaba.txc.parser.ast.expression.primary;

import com.alibaba.txc.parser.ast.expression.Expression;
import com.alibaba.txc.parser.visitor.SQLASTVisitor;

import java.util.List;

/**
 * A parenthesised list "(a, b)": an INSERT row, an IN list or a row constructor.
 */
public class RowExpression implements Expression {

    private final List<Expression> rowExprList;

    /**
     * The list is stored without a copy; its order is column order, e.g. the values of one INSERT
     * row.
     */
    public RowExpression(List<Expression> rowExprList) {
        this.rowExprList = rowExprList;
    }

    public List<Expression> getRowExprList() {
        return rowExprList;
    }

    @Override
    public void accept(SQLASTVisitor visitor) {
        visitor.visit(this);
    }
}
