/*
 * Turns a parsed DELETE back into SQL text and captures its undo images. getUserSql joins four
 * fragments (the DELETE ... FROM head, WHERE, ORDER BY, LIMIT), and each fragment is empty when
 * its clause is absent. getWhereCondition reuses the last three, so the front-image query selects
 * the rows the delete will remove and locks them with FOR UPDATE. The rear image is always an
 * empty table.
 */
package com.taobao.txc.parser.visitor.cobar;

import com.alibaba.txc.parser.ast.expression.Expression;
import com.alibaba.txc.parser.ast.fragment.Limit;
import com.alibaba.txc.parser.ast.fragment.OrderBy;
import com.alibaba.txc.parser.ast.stmt.dml.DMLDeleteStatement;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.parser.struct.TxcField;
import com.taobao.txc.parser.struct.TxcTable;
import com.taobao.txc.parser.visitor.api.ITxcDeleteVisitor;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcStatement;

import java.sql.SQLException;
import java.util.List;

public class DeleteVisitor extends CobarBaseVisitor implements ITxcDeleteVisitor {
	
	private static final LoggerWrap logger = LoggerInit.logger;

	public DeleteVisitor(TxcAstNode stmt) {
		super(stmt);
	}
	
	/**
	 * Casts the explain back to its statement; a visitor built around any other statement type
	 * fails here with ClassCastException.
	 */
	private DMLDeleteStatement thisVisitor() {
		return (DMLDeleteStatement) ((TxcAstNode) getSQLExplain()).getStatement();
	}
	
	/**
	 * Left empty so that visiting the whole statement writes nothing; the text is assembled piece
	 * by piece instead.
	 */
	@Override
	public void visit(DMLDeleteStatement node) {
	}

	/**
	 * Example: DELETE FROM t WHERE id = ? LIMIT 1 renders with id qualified by the table and ?
	 * replaced by its row-1 bound value.
	 */
	@Override
	public String getUserSql() throws SQLException {
		DMLDeleteStatement node = thisVisitor();
		StringBuilder appendable = new StringBuilder();

		appendable.append(getBody(node));
		Expression where = node.getWhereCondition();
		appendable.append(getWhere(where, null));
		OrderBy order = node.getOrderBy();
		appendable.append(getOrderBy(order));
		Limit limit = node.getLimit();
		appendable.append(getLimit(limit));
		return appendable.toString();

	}
	
	@Override
	public String getUserSql0() throws SQLException {
		// Gives the same text as getUserSql, since placeholders are already rendered as values.
		return getUserSql();
	}

	String getLimit(Limit limit) {
		StringBuilder appendable = getNullSqlAppenderBuilder();
		if (limit != null) {
			appendable.append(' ');
			limit.accept(this);
		}
		return appendable.toString();
	}

	String getOrderBy(OrderBy order) {
		StringBuilder appendable = getNullSqlAppenderBuilder();
		if (order != null) {
			appendable.append(' ');
			order.accept(this);
		}
		return appendable.toString();
	}

	/**
	 * Modifiers come in the fixed order LOW_PRIORITY, QUICK, IGNORE, and the table is written in
	 * its quoted form, never as its alias.
	 */
	String getBody(DMLDeleteStatement node) throws SQLException {
		StringBuilder appendable = getNullSqlAppenderBuilder();
		appendable.append("DELETE ");
		if (node.isLowPriority()) {
			appendable.append("LOW_PRIORITY ");
		}
		if (node.isQuick()) {
			appendable.append("QUICK ");
		}
		if (node.isIgnore()) {
			appendable.append("IGNORE ");
		}

		appendable.append("FROM ");
		appendable.append(getQuotedTableName());
		return appendable.toString();
	}

	/**
	 * extraWhereCondition is ANDed after the parsed condition, or becomes the whole WHERE when the
	 * statement has none; null or empty adds nothing. Example: WHERE a=1 with extra b=2 gives "
	 * WHERE a=1 AND b=2", with a qualified.
	 */
	String getWhere(Expression where, String extraWhereCondition) {
		StringBuilder appendable = getNullSqlAppenderBuilder();
		if (where != null) {
			appendable.append(" WHERE ");
			where.accept(this);
			if (extraWhereCondition != null && !extraWhereCondition.isEmpty()) {
				appendable.append(" AND ");
				appendable.append(extraWhereCondition);
			}
		} else if(extraWhereCondition != null && !extraWhereCondition.isEmpty()){
			appendable.append(" WHERE ");
			appendable.append(extraWhereCondition);
		}
		return appendable.toString();

	}

	/**
	 * Keeping ORDER BY and LIMIT makes the image query match the same rows the delete would, not
	 * every row the condition matches.
	 */
	@Override
	public String getWhereCondition(ITxcStatement stmt) {
		DMLDeleteStatement node = thisVisitor();
		StringBuilder appendable = new StringBuilder();
		Expression where = node.getWhereCondition();
		appendable.append(getWhere(where, null));
		OrderBy order = node.getOrderBy();
		appendable.append(getOrderBy(order));
		Limit limit = node.getLimit();
		appendable.append(getLimit(limit));
		if(logger.isDebugEnabled()){
			logger.debug("whereSqlAppender:" + appendable.toString());
		}
		return appendable.toString();
	}
	
	@Override
	public TxcTable executeAndGetFrontImage(ITxcStatement stmt) throws SQLException {
		// FOR UPDATE locks the matched rows, so they cannot change between reading the image and
		// deleting them.
		String sql = getSelectSql() + getWhereCondition(stmt) + " FOR UPDATE";
		setFrontImage(executeFront(stmt, sql));
		return getFrontImage();
	}	
	
	@Override
	public TxcTable executeAndGetRearImage(ITxcStatement stmt) throws SQLException {
		// Deleted rows leave nothing to read back.
		setRearImage(newTxcTable());
		return getRearImage();
	}


	@Override
	public List<List<TxcField>> getpks() throws SQLException {
		// Primary-key lists are not produced for DELETE.
		throw new SQLException("not supported");
	}

}
