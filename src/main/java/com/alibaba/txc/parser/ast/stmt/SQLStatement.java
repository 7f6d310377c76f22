/*
 * Marker type for whole statements; it adds nothing to ASTNode.
 */
package com.alibaba.txc.parser.ast.stmt;

import com.alibaba.txc.parser.ast.ASTNode;

public interface SQLStatement extends ASTNode {
}
