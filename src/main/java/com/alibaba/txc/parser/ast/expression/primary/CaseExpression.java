/*
 * Stores a CASE expression as an optional value, ordered WHEN/THEN pairs and an optional ELSE
 * result, and hands itself to the visitor's CASE overload.
 */
package com.alibaba.txc.parser.ast.expression.primary;

import com.alibaba.txc.parser.ast.expression.Expression;
import com.alibaba.txc.parser.util.Pair;
import com.alibaba.txc.parser.visitor.SQLASTVisitor;

import java.util.List;

/**
 * CASE [value] WHEN w THEN t .. [ELSE e] END; value and elseResult may be null.
 */
public class CaseExpression implements Expression {

    /**
     * A non-null value gives the form CASE v WHEN 1 THEN ..; null gives the form where each WHEN
     * is a condition.
     */
    private final Expression value;
    /**
     * One pair per WHEN .. THEN, in written order.
     */
    private final List<Pair<Expression, Expression>> whenList;
    private final Expression elseResult;

    public CaseExpression(Expression value, List<Pair<Expression, Expression>> whenList, Expression elseResult) {
        this.value = value;
        this.whenList = whenList;
        this.elseResult = elseResult;
    }

    public Expression getValue() {
        return value;
    }

    public List<Pair<Expression, Expression>> getWhenList() {
        return whenList;
    }

    public Expression getElseResult() {
        return elseResult;
    }

    @Override
    public void accept(SQLASTVisitor visitor) {
        visitor.visit(this);
    }
}
