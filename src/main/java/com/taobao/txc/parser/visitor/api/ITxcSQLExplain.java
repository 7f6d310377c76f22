package com.taobao.txc.parser.visitor.api;

import com.taobao.txc.parser.struct.SqlType;

import java.sql.SQLException;

/**
 * Parsed view of one SQL statement, giving its original text, type and target table.
 * CobarBaseVisitor returns its node through this type.
 */
public interface ITxcSQLExplain {
	
	/**
	 * 返回原始 SQL
	 * 
	 * @return
	 */
	String getInputSql();
	
	/**
	 * 是否是 select 语句
	 * 
	 * @return
	 * @throws SQLException
	 */
	Boolean isQuerySql() throws SQLException;
	
	/**
	 * get table name
	 * 
	 * @return
	 * @throws SQLException
	 */
	public String getTableName() throws SQLException;
	
	/**
	 * 获取表名别名
	 * 
	 * @return
	 * @throws SQLException
	 */
	public String getTableNameAlias() throws SQLException;
	
	/**
	 * 获取 sql 语句类型
	 * 
	 * @return
	 */
	public SqlType getSqlType();
	
}
