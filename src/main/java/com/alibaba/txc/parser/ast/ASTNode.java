package com.alibaba.txc.parser.ast;

import com.alibaba.txc.parser.visitor.SQLASTVisitor;

/**
 * A node of the parsed SQL tree; accept hands the node to the visitor's overload for its class.
 */
public interface ASTNode {

    /**
     * Each implementation calls visitor.visit(this), so overload resolution picks its own class.
     */
    void accept(SQLASTVisitor visitor);
}
