/*
 * Base for visitors built around one parsed TxcAstNode, which is also handed out as the
 * statement's ITxcSQLExplain. While a statement is rendered into the inherited appendable, it
 * overrides two callbacks: parameter placeholders are written as their bound values, and
 * identifiers are written as the quoted table name, a dot, and the column text. Any failure inside
 * a callback is rethrown as a nested TxcException, because the visit methods cannot throw checked
 * exceptions.
 */
package com.taobao.txc.parser.visitor.cobar;

import com.alibaba.txc.parser.ast.expression.primary.Identifier;
import com.alibaba.txc.parser.ast.expression.primary.ParamMarker;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.parser.visitor.BaseVisitor;
import com.taobao.txc.parser.visitor.api.ITxcSQLExplain;
import com.taobao.txc.parser.visitor.api.ITxcVisitor;

public abstract class CobarBaseVisitor extends BaseVisitor implements ITxcVisitor {
	
	private final TxcAstNode node;
	
	public CobarBaseVisitor(TxcAstNode explain) {
		this.node = explain;
	}

	@Override
	public ITxcSQLExplain getSQLExplain() {
		// Subclasses cast this back to TxcAstNode to reach the parsed statement.
		return node;
	}
	
	@Override
	public void visit(ParamMarker node) {
		try {
			// Always reads the bound value from parameter row 1.
			TxcObjectWapper.appendParamMarkerObject(getParameterValue(node.getParamIndex(), 1), appendable);
		} catch (Throwable e) {
			throw TxcException.nestedException(e);
		}
	}
	
	@Override
	public void visit(Identifier node) {
		// 将 Identifier node.getIdText() 换成 columnFullName
		try {
			// Table names found in RmRpcClient.tableKeywords are back-quoted.
			appendable.append(getQuotedTableName());
			// For example, column id in table t is written as the quoted form of t, then ".id".
			appendable.append(".");
			appendable.append(node.getIdText());
		} catch (Throwable e) {
			throw TxcException.nestedException(e);
		}
	}

}
