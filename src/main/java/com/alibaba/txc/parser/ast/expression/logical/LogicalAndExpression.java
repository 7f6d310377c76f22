package com.alibaba.txc.parser.ast.expression.logical;

import com.alibaba.txc.parser.ast.expression.Expression;
import com.alibaba.txc.parser.visitor.SQLASTVisitor;

import java.util.List;

/**
 * AND of two or more operands, flattened: a AND b AND c has arity 3.
 */
public class LogicalAndExpression implements Expression {

    private final List<Expression> operands;

    /**
     * The list is stored without a copy; arity and operands read it live, so later changes to it
     * show through.
     */
    public LogicalAndExpression(List<Expression> operands) {
        this.operands = operands;
    }

    public int getArity() {
        return operands.size();
    }

    /**
     * Valid indexes are 0 to arity-1; others fail in List.get.
     */
    public Expression getOperand(int index) {
        return operands.get(index);
    }

    @Override
    public void accept(SQLASTVisitor visitor) {
        visitor.visit(this);
    }
}
