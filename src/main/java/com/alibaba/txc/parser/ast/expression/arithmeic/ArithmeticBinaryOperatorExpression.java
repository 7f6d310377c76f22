/*
 * Abstract base for the arithmetic operators; it adds no state and only passes each subclass's
 * fixed operator on to BinaryOperatorExpression.
 */
package com.alibaba.txc.parser.ast.expression.arithmeic;

import com.alibaba.txc.parser.ast.expression.BinaryOperatorExpression;
import com.alibaba.txc.parser.ast.expression.Expression;

public abstract class ArithmeticBinaryOperatorExpression extends BinaryOperatorExpression {

    protected ArithmeticBinaryOperatorExpression(Expression leftOprand, String operator, Expression rightOprand) {
        super(leftOprand, operator, rightOprand);
    }
}
