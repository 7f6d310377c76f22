/*
 * Stores a function call by name, DISTINCT flag and argument list, and passes itself to the
 * visitor's function overload; subclasses such as Now reuse these fields with their own accept.
 */
package com.alibaba.txc.parser.ast.expression.primary.function;

import com.alibaba.txc.parser.ast.expression.Expression;
import com.alibaba.txc.parser.visitor.SQLASTVisitor;

import java.util.List;

/**
 * A call name(args) with the name as written, e.g. COUNT(*), COUNT(DISTINCT a), VALUES(col).
 */
public class FunctionExpression implements Expression {

    private final String functionName;
    /**
     * True for COUNT(DISTINCT a) and false for COUNT(a); Now always passes false.
     */
    private final boolean distinct;
    private final List<Expression> arguments;

    public FunctionExpression(String functionName, boolean distinct, List<Expression> arguments) {
        this.functionName = functionName;
        this.distinct = distinct;
        this.arguments = arguments;
    }

    public String getFunctionName() {
        return functionName;
    }

    public boolean isDistinct() {
        return distinct;
    }

    public List<Expression> getArguments() {
        return arguments;
    }

    @Override
    public void accept(SQLASTVisitor visitor) {
        visitor.visit(this);
    }
}
