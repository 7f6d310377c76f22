package com.alibaba.txc.parser.ast.expression.misc;

import com.alibaba.txc.parser.ast.expression.Expression;

/**
 * A SELECT or a UNION of SELECTs, usable as a statement or as a sub-query.
 */
public interface QueryExpression extends Expression {
}
