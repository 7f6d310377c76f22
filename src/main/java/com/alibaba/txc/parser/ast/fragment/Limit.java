package com.alibaba.txc.parser.ast.fragment;

import com.alibaba.txc.parser.ast.ASTNode;
import com.alibaba.txc.parser.ast.expression.Expression;
import com.alibaba.txc.parser.visitor.SQLASTVisitor;

/**
 * LIMIT [offset,] size; each operand is a number literal or a "?". The offset may be null.
 */
public class Limit implements ASTNode {

    private final Expression offset;
    private final Expression size;

    /**
     * LIMIT 10 gives offset null and size 10; LIMIT 5, 10 gives offset 5 and size 10.
     */
    public Limit(Expression offset, Expression size) {
        this.offset = offset;
        this.size = size;
    }

    public Expression getOffset() {
        return offset;
    }

    public Expression getSize() {
        return size;
    }

    @Override
    public void accept(SQLASTVisitor visitor) {
        visitor.visit(this);
    }
}
