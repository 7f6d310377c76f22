/*
 * Visitor whose image-capture, SQL-building, where-condition and primary-key methods all throw
 * TxcUnSupportException. Only what it inherits from CobarBaseVisitor, such as getSQLExplain and
 * the render callbacks, stays usable. Callers must not ask it for front or rear images.
 */
package com.taobao.txc.parser.visitor.cobar;

import com.taobao.txc.common.exception.TxcUnSupportException;
import com.taobao.txc.parser.struct.TxcField;
import com.taobao.txc.parser.struct.TxcTable;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcStatement;

import java.sql.SQLException;
import java.util.List;

public class DefaultVisitor extends CobarBaseVisitor {
	
	public DefaultVisitor(TxcAstNode stmt) {
		super(stmt);
	}
	
	/**
	 * Both image methods fail before touching the statement, so no query is ever run through this
	 * visitor.
	 */
	@Override
	public TxcTable executeAndGetFrontImage(ITxcStatement stmt) throws SQLException {
		throw new TxcUnSupportException();
	}

	@Override
	public TxcTable executeAndGetRearImage(ITxcStatement stmt) throws SQLException {
		throw new TxcUnSupportException();
	}

	@Override
	public String getUserSql() {
		throw new TxcUnSupportException();
	}
	
	@Override
	public String getUserSql0() {
		throw new TxcUnSupportException();
	}

	/**
	 * With both getSelectSql overloads failing, no image query can be built here.
	 */
	@Override
	public String getSelectSql() {
		throw new TxcUnSupportException();
	}
	
	@Override
	public String getSelectSql(boolean listPK) {
		throw new TxcUnSupportException();
	}

	@Override
	public String getWhereCondition(ITxcStatement stmt) {
		throw new TxcUnSupportException();
	}

	@Override
	public List<List<TxcField>> getpks() {
		throw new TxcUnSupportException();
	}

}
