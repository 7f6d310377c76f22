/*
 * The NULL literal; it holds no state, and toString always prints NULL.
 */
package com.alibaba.txc.parser.ast.expression.primary.literal;

import com.alibaba.txc.parser.ast.expression.Expression;
import com.alibaba.txc.parser.visitor.SQLASTVisitor;

public class LiteralNull implements Expression {

    @Override
    public void accept(SQLASTVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return "NULL";
    }
}
