package com.alibaba.txc.parser.ast.fragment.tableref;

import com.alibaba.txc.parser.ast.ASTNode;

/**
 * One item of a FROM list; TableRefFactor is the only kind the parser builds.
 */
public interface TableReference extends ASTNode {
}
