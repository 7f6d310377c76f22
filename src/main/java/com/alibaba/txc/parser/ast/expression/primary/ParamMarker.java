/*
 * Records the position of one "?" for the visitor's marker overload.
 */
package com.alibaba.txc.parser.ast.expression.primary;

import com.alibaba.txc.parser.ast.expression.Expression;
import com.alibaba.txc.parser.visitor.SQLASTVisitor;

/**
 * A "?" placeholder; the index counts from 1 in textual order.
 */
public class ParamMarker implements Expression {

    /**
     * In WHERE a = ? AND b = ? the markers hold 1 and 2, the same indexes the JDBC setters use.
     */
    private final int paramIndex;

    public ParamMarker(int paramIndex) {
        this.paramIndex = paramIndex;
    }

    public int getParamIndex() {
        return paramIndex;
    }

    @Override
    public void accept(SQLASTVisitor visitor) {
        visitor.visit(this);
    }
}
