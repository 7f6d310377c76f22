package com.alibaba.txc.parser.ast.expression;

import com.alibaba.txc.parser.visitor.SQLASTVisitor;

/**
 * "left op right" for the binary operators without a class of their own, e.g. OR, XOR, &lt;&gt;,
 * &lt;=, LIKE, REGEXP, IN, IS NOT, *, DIV, |. The operator is kept in upper case.
 */
public class BinaryOperatorExpression implements Expression {

    private final Expression leftOprand;
    private final String operator;
    private final Expression rightOprand;

    /**
     * The operator is stored as passed, without checks or case change, so callers supply it in
     * upper case.
     */
    public BinaryOperatorExpression(Expression leftOprand, String operator, Expression rightOprand) {
        this.leftOprand = leftOprand;
        this.operator = operator;
        this.rightOprand = rightOprand;
    }

    public Expression getLeftOprand() {
        return leftOprand;
    }

    public String getOperator() {
        return operator;
    }

    public Expression getRightOprand() {
        return rightOprand;
    }

    @Override
    public void accept(SQLASTVisitor visitor) {
        visitor.visit(this);
    }
}
