/*
 * Stores an INTERVAL quantity and unit for the visitor's interval overload.
 */
package com.alibaba.txc.parser.ast.expression.primary;

import com.alibaba.txc.parser.ast.expression.Expression;
import com.alibaba.txc.parser.visitor.SQLASTVisitor;

/**
 * INTERVAL quantity unit, e.g. INTERVAL 1 DAY; the unit is kept in upper case.
 */
public class IntervalExpression implements Expression {

    /**
     * The quantity is any expression, not only a number: for INTERVAL ? DAY it is a ParamMarker
     * and the unit is "DAY".
     */
    private final Expression quantity;
    private final String unit;

    public IntervalExpression(Expression quantity, String unit) {
        this.quantity = quantity;
        this.unit = unit;
    }

    public Expression getQuantity() {
        return quantity;
    }

    public String getUnit() {
        return unit;
    }

    @Override
    public void accept(SQLASTVisitor visitor) {
        visitor.visit(this);
    }
}
