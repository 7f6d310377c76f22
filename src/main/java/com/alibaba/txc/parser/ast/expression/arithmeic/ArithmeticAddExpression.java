/*
 * Addition node whose operator is fixed to "+", so callers pass only the two operands.
 */
package com.alibaba.txc.parser.ast.expression.arithmeic;

import com.alibaba.txc.parser.ast.expression.Expression;
import com.alibaba.txc.parser.visitor.SQLASTVisitor;

public class ArithmeticAddExpression extends ArithmeticBinaryOperatorExpression {

    public ArithmeticAddExpression(Expression leftOprand, Expression rightOprand) {
        super(leftOprand, "+", rightOprand);
    }

    /**
     * Overriding accept makes the visitor's addition overload run instead of the generic binary
     * one.
     */
    @Override
    public void accept(SQLASTVisitor visitor) {
        visitor.visit(this);
    }
}
