/*
 * Marker type shared by every expression node; it adds nothing to ASTNode.
 */
package com.alibaba.txc.parser.ast.expression;

import com.alibaba.txc.parser.ast.ASTNode;

public interface Expression extends ASTNode {
}
