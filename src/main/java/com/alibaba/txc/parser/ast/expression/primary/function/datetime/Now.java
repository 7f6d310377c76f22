/*
 * Current-time call that keeps the synonym as written in functionName and is never DISTINCT.
 */
package com.alibaba.txc.parser.ast.expression.primary.function.datetime;

import com.alibaba.txc.parser.ast.expression.Expression;
import com.alibaba.txc.parser.ast.expression.primary.function.FunctionExpression;
import com.alibaba.txc.parser.visitor.SQLASTVisitor;

import java.util.List;

/**
 * NOW() and its synonyms CURRENT_TIMESTAMP, LOCALTIME, LOCALTIMESTAMP (with or without "()").
 */
public class Now extends FunctionExpression {

    public Now(String functionName, List<Expression> arguments) {
        super(functionName, false, arguments);
    }

    /**
     * Overriding accept reaches the visitor's Now overload instead of the generic function one.
     */
    @Override
    public void accept(SQLASTVisitor visitor) {
        visitor.visit(this);
    }
}
