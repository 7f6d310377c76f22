/*
 * Holds a three-operand expression as first, operator1, second, operator2 and third, in written
 * order; the class only stores them, and accept passes this node to the visitor's ternary
 * overload.
 */
package com.alibaba.txc.parser.ast.expression;

import com.alibaba.txc.parser.visitor.SQLASTVisitor;

/**
 * "first op1 second op2 third": [NOT] BETWEEN .. AND .., [NOT] LIKE .. ESCAPE ...
 */
public class TernaryOperatorExpression implements Expression {

    /**
     * For x BETWEEN 1 AND 5, first is x, second is 1 and third is 5.
     */
    private final Expression first;
    private final String operator1;
    private final Expression second;
    private final String operator2;
    private final Expression third;

    public TernaryOperatorExpression(Expression first, String operator1, Expression second, String operator2,
                                     Expression third) {
        this.first = first;
        this.operator1 = operator1;
        this.second = second;
        this.operator2 = operator2;
        this.third = third;
    }

    public Expression getFirst() {
        return first;
    }

    public String getOperator1() {
        return operator1;
    }

    public Expression getSecond() {
        return second;
    }

    public String getOperator2() {
        return operator2;
    }

    public Expression getThird() {
        return third;
    }

    @Override
    public void accept(SQLASTVisitor visitor) {
        visitor.visit(this);
    }
}
