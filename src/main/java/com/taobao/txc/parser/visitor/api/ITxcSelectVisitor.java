package com.taobao.txc.parser.visitor.api;

import com.taobao.txc.parser.struct.TxcTable;

import java.sql.SQLException;

/**
 * Visitor for SELECT statements that can build a query keyed on primary keys.
 */
public interface ITxcSelectVisitor extends ITxcVisitor {
	
	/**
	 * 根据 PrimaryKey 生成 select 语句
	 * 
	 * @param txcTable
	 * @return
	 * @throws SQLException
	 */
	String getSelectSqlByPK(TxcTable txcTable) throws SQLException;
	
}
