/*
 * Holds one string literal's value for the visitor's string overload.
 */
package com.alibaba.txc.parser.ast.expression.primary.literal;

import com.alibaba.txc.parser.ast.expression.Expression;
import com.alibaba.txc.parser.visitor.SQLASTVisitor;

/**
 * A quoted string; getString gives the value with the escapes undone.
 */
public class LiteralString implements Expression {

    private final String string;

    public LiteralString(String string) {
        this.string = string;
    }

    public String getString() {
        return string;
    }

    @Override
    public void accept(SQLASTVisitor visitor) {
        visitor.visit(this);
    }

    /**
     * Adds the quotes but no escaping, e.g. the value a'b prints as 'a'b'.
     */
    @Override
    public String toString() {
        return "'" + string + "'";
    }
}
