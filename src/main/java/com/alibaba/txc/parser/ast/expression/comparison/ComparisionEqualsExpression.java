/*
 * Equality node with the operator fixed to "="; a = 1 gives left operand a and right operand 1.
 */
package com.alibaba.txc.parser.ast.expression.comparison;

import com.alibaba.txc.parser.ast.expression.BinaryOperatorExpression;
import com.alibaba.txc.parser.ast.expression.Expression;
import com.alibaba.txc.parser.visitor.SQLASTVisitor;

public class ComparisionEqualsExpression extends BinaryOperatorExpression {

    public ComparisionEqualsExpression(Expression leftOprand, Expression rightOprand) {
        super(leftOprand, "=", rightOprand);
    }

    /**
     * Overriding accept reaches the visitor's equality overload, not the generic binary one.
     */
    @Override
    public void accept(SQLASTVisitor visitor) {
        visitor.visit(this);
    }
}
