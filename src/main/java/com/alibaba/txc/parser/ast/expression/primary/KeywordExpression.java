package com.alibaba.txc.parser.ast.expression.primary;

import com.alibaba.txc.parser.ast.expression.Expression;
import com.alibaba.txc.parser.visitor.SQLASTVisitor;

/**
 * A word standing for a value and printed as is: DEFAULT, TRUE, FALSE, UNKNOWN, and the "*" of
 * COUNT(*).
 */
public class KeywordExpression implements Expression {

    private final String text;

    public KeywordExpression(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public void accept(SQLASTVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        // Printed verbatim, so the text must already be valid SQL, such as DEFAULT or TRUE.
        return text;
    }
}
