/*
 * Stores one prefix operator string with its operand, e.g. operator "-" and operand x for -x;
 * accept passes the node to the visitor's unary overload.
 */
package com.alibaba.txc.parser.ast.expression;

import com.alibaba.txc.parser.visitor.SQLASTVisitor;

/**
 * "op operand" for NOT, !, unary -, ~, BINARY and EXISTS.
 */
public class UnaryOperatorExpression implements Expression {

    private final String operator;
    private final Expression operand;

    public UnaryOperatorExpression(String operator, Expression operand) {
        this.operator = operator;
        this.operand = operand;
    }

    public String getOperator() {
        return operator;
    }

    public Expression getOperand() {
        return operand;
    }

    @Override
    public void accept(SQLASTVisitor visitor) {
        visitor.visit(this);
    }
}
