package com.taobao.txc.parser.visitor.api;

import com.taobao.txc.parser.struct.TxcField;
import com.taobao.txc.parser.struct.TxcTable;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcStatement;

import java.sql.SQLException;
import java.util.List;

/**
 * Contract for per-statement visitors that render SQL and capture front and rear row images around
 * execution.
 */
public interface ITxcVisitor {
	
	/**
	 * 获取 SQL 执行语句
	 * 
	 * @return
	 * @throws SQLException
	 */
	ITxcSQLExplain getSQLExplain() throws SQLException;
	
	/**
	 * 设置 Statement
	 * 
	 * @param stmt
	 * @throws SQLException
	 */
	void setTxcStatement(ITxcStatement stmt) throws SQLException;
	/**
	 * 获取绑定的参数值
	 * 
	 * @param parameterIndex 占位符索引位置
	 * @return
	 * @throws SQLException
	 */
	Object getParameterValue(int parameterIndex, int paraRow) throws SQLException;

	/**
	 * Number of bound parameter rows. The shown callers pass paraRow starting at 1, and
	 * InsertDupKeyVisitor treats 0 as meaning only literal values are present.
	 */
	int getParaRow() throws SQLException;
	
	/**
	 * 获取参数个数
	 * 
	 * @return
	 * @throws SQLException
	 */
	int getParaCount() throws SQLException;
	
	/**
	 * 获取前镜像
	 * 
	 * @param stmt
	 * @param selectSql
	 * @return
	 * @throws SQLException
	 */
	TxcTable executeFront(ITxcStatement stmt, String selectSql) throws SQLException;
	
	/**
	 * 获取后镜像
	 * 
	 * @param stmt
	 * @param selectSql
	 * @return
	 * @throws SQLException
	 */
	TxcTable executeRear(ITxcStatement stmt, String selectSql) throws SQLException;

	/**
	 * 获取前镜像
	 */
	TxcTable executeAndGetFrontImage(ITxcStatement stmt) throws SQLException;
	
	/**
	 * get image
	 * 
	 */
	TxcTable getFrontImage() throws SQLException;
	
	/**
	 * set image
	 */
	void setFrontImage(TxcTable frontImage) throws SQLException;

	/**
	 * 获取后镜像
	 */
	TxcTable executeAndGetRearImage(ITxcStatement stmt) throws SQLException;

	/**
	 * get image
	 * 
	 */
	TxcTable getRearImage() throws SQLException;
	
	/**
	 * set image
	 */
	void setRearImage(TxcTable rearImage) throws SQLException;
	/**
	 * 获取用户自定义 Sql 语句
	 * @return
	 * @throws SQLException
	 */
	String getUserSql() throws SQLException;
	
	/**
	 * 不使用prepare时的sql
	 * @return
	 * @throws SQLException
	 */
	String getUserSql0() throws SQLException;
	
	/**
	 * 生成 select 语句
	 * 
	 * @return
	 * @throws SQLException
	 */
	String getSelectSql() throws SQLException;
	
	/**
	 * 生成 select 语句
	 * 
	 * @return
	 * @throws SQLException
	 */
	String getSelectSql(boolean listPK) throws SQLException;
	
	/**
	 * 获取 WHERE 条件
	 * 
	 * @param stmt
	 * @return
	 */
	String getWhereCondition(ITxcStatement stmt) throws SQLException;
	
	/**
	 * 获取 WHERE 条件
	 * 
	 * @return
	 */
	String getWhereCondition(TxcTable txcTable) throws SQLException;
	
	List<List<TxcField>> getpks() throws SQLException;
	
	String getRollbackRule() throws SQLException;
}
