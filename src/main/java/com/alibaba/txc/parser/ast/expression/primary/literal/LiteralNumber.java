package com.alibaba.txc.parser.ast.expression.primary.literal;

import com.alibaba.txc.parser.ast.expression.Expression;
import com.alibaba.txc.parser.visitor.SQLASTVisitor;

/**
 * A number: Integer when it fits, else Long or BigInteger; BigDecimal with a point or exponent.
 */
public class LiteralNumber implements Expression {

    private final Number number;

    public LiteralNumber(Number number) {
        this.number = number;
    }

    public Number getNumber() {
        return number;
    }

    @Override
    public void accept(SQLASTVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        // String.valueOf may print a BigDecimal in exponent form, e.g. 1E+3, not the digits as
        // written.
        return String.valueOf(number);
    }
}
