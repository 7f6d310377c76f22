/*
 * Builds the WHERE clause that reads existing rows an INSERT ... ON DUPLICATE KEY UPDATE may
 * collide with. getWhereCondition requires an explicit column list and at least one row. It
 * matches by primary key through selectByPK when the listed columns contain it, and otherwise by
 * unique key through selectByUK. selectByUK ORs one condition per key value. If getParaRow returns
 * 0 it reads only literals in the parsed rows; otherwise it evaluates each parsed row once for
 * every bound parameter row.
 */
package com.taobao.txc.parser.visitor.cobar;

import com.alibaba.txc.parser.ast.ASTNode;
import com.alibaba.txc.parser.ast.expression.Expression;
import com.alibaba.txc.parser.ast.expression.primary.Identifier;
import com.alibaba.txc.parser.ast.expression.primary.ParamMarker;
import com.alibaba.txc.parser.ast.expression.primary.RowExpression;
import com.alibaba.txc.parser.ast.expression.primary.literal.LiteralNull;
import com.alibaba.txc.parser.ast.expression.primary.literal.LiteralNumber;
import com.alibaba.txc.parser.ast.expression.primary.literal.LiteralString;
import com.alibaba.txc.parser.ast.stmt.dml.DMLInsertStatement;
import com.taobao.txc.parser.struct.TxcColumnMeta;
import com.taobao.txc.parser.struct.TxcTableMeta;
import com.taobao.txc.parser.visitor.api.ITxcInsertDupKeyVisitor;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcStatement;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class InsertDupKeyVisitor extends InsertVisitor implements ITxcInsertDupKeyVisitor {
	
	public InsertDupKeyVisitor(TxcAstNode stmt) {
		super(stmt);
	}

	@Override
	public String getWhereCondition(ITxcStatement stmt) throws SQLException {
		DMLInsertStatement node = thisVisitor();
		List<RowExpression> rows = node.getRowList();
		List<Identifier> cols = node.getColumnNameList();
		// Without an explicit column list, values cannot be paired with key columns.
		if (cols == null) {
        	throw new SQLException("INSERT SQL [" + node + "] without column names is not supported!");
		}
		
		// An empty row list fails with IllegalArgumentException rather than SQLException.
		if (rows == null || rows.isEmpty()) {
			throw new IllegalArgumentException("at least one row for INSERT");
		}

		String whereContition = null;
		// The anonymous ArrayList fills itself, in its initializer, with the upper-cased unescaped
		// column names; capturing cols there works because it is effectively final.
		ArrayList<String> relatedCols = new ArrayList<String>() {{
			for (Identifier col: cols) {
				add(col.getIdTextUpUnescape());
			}
		}};
		// The primary key takes precedence: when it is covered, rows are matched by it even if a
		// unique key is also listed.
		if (getTableMeta().isContainsPriKey(relatedCols)) {
			whereContition = selectByPK(rows, cols, stmt);
		} else if (getTableMeta().isContainsUnionKey(relatedCols)) {
			whereContition = selectByUK(rows, cols, stmt);
		} else {
			throw new SQLException("INSERT ON DUPLICATE KEY is not supported without offering primary/union key");
		}

		// The leading space lets the result be appended directly after the select text.
		return String.format(" WHERE %s", whereContition);
	}
	
	/**
	 * Only one unique-key column may appear across all rows; a second, different one raises
	 * SQLException. Values that end up null are left out, so they add no OR term.
	 */
	protected String selectByUK(List<RowExpression> rows, final List<Identifier> cols, ITxcStatement stmt) throws SQLException {
		String theOnlyUK = null;
		final StringBuilder appender = getNullSqlAppenderBuilder();
		int lineNum = getParaRow();
		boolean bOrFlag = true; //首次生成OR语句时,不用生成OR
		// When getParaRow returns 0, values come only from literals; otherwise from literals and
		// from bound parameters of rows 1..lineNum.
		if (lineNum == 0) {
			for (RowExpression row: rows) {
				// Null or empty rows contribute nothing on this path.
				if (row != null && !row.getRowExprList().isEmpty()) {
					List<Expression> args = row.getRowExprList();
					for (int i = 0; i < args.size(); i++) {
						// Expression i of a row pairs with listed column i; a row longer than the
						// column list throws IndexOutOfBoundsException.
						String attrName = cols.get(i).getIdTextUpUnescape();
						TxcTableMeta tableMeta = getTableMeta();
						Map<String, TxcColumnMeta> index = tableMeta.getUnionKeyMap();
						TxcColumnMeta colMeta = tableMeta.getColumnMeta(attrName);
						if(colMeta == null){
							colMeta = tableMeta.getAllColumns().get(attrName.toLowerCase());//按小写列名再查一次
						}
						// Columns whose isCommonType is false are never used as key values.
						if(colMeta.isCommonType()){
							String tableName = tableMeta.getTableName();
							String colName = colMeta.getColumnName().toUpperCase();
							// A column counts as unique-key only when the union-key map holds its
							// upper-cased name.
							if(index.get(colName) != null){
		        				if (theOnlyUK == null) {
		        					theOnlyUK = colName;
		        				} else if (!colName.equalsIgnoreCase(theOnlyUK)) {
		        					throw new SQLException("Multi UKs in INSERT ON DUPLICATE KEY UPDATE is NOT support! [" + colName + " AND " + theOnlyUK + "]");
		        				}
		        				Object value = null;
			        			ASTNode arg = args.get(i);
			        			if (arg instanceof LiteralNumber) {
			        				LiteralNumber pNumber = (LiteralNumber) arg;
			        				value = pNumber.getNumber();
			        			} else if (arg instanceof LiteralString) {
			        				LiteralString pString = (LiteralString) arg;
			        				value = pString.getString();
			        			} else if (arg instanceof LiteralNull) {
			        				// NULL becomes the NullValue marker, except in integer and
			        				// NUMERIC columns, where it becomes null and is left out.
			        				value = NullValue.getNullValue();
			        				int dataType = colMeta.getDataType();
			        				switch(dataType){
			        				case Types.BIGINT:
			        				case Types.INTEGER:
			        				case Types.SMALLINT:
			        				case Types.TINYINT:
			        				case Types.NUMERIC:
			        					value = null;
			        					break;
		        					default:
		        						break;
			        				}
			        			} else {
			        				// Any other expression, including a parameter marker, is
			        				// rejected on this path.
			        				throw new SQLException("type of UK is:" + arg.toString());
			        			}
			        			// Qualified with the metadata table name, e.g. CODE in table t
			        			// becomes t.CODE; the parameter path passes the bare column name
			        			// instead.
			        			attrName = String.format("%s.%s", tableName, attrName);
									
			    				// Two rows with codes 'a' and 'b' give two conditions joined by
			    				// one OR.
			    				if(value != null){
			    					if(bOrFlag){
			    						bOrFlag = false;
			    					}else{
	        							appender.append(" OR ");
			    					}
			    					TxcObjectWapper.appendParamMarkerObject(attrName,value, appender);
			    				}
							}
						}
					}
				}
			}
		} else {
			for (RowExpression row: rows) {
				// One parsed row with three bound rows yields up to three conditions, one per j.
				for (int j = 1; j <= lineNum; j++) {//遍历行
					List<Expression> args = row.getRowExprList();
					for (int i = 0; i < args.size(); i++) {
						String attrName = cols.get(i).getIdTextUpUnescape();
						TxcTableMeta tableMeta = getTableMeta();
						Map<String, TxcColumnMeta> index = tableMeta.getUnionKeyMap();
						TxcColumnMeta colMeta = tableMeta.getColumnMeta(attrName);
						// Unlike the literal path, no lower-case retry is made when the column
						// lookup misses.
						if(colMeta.isCommonType()){
							String colName = colMeta.getColumnName().toUpperCase();
							if(index.get(colName) != null){
		        				if (theOnlyUK == null) {
		        					theOnlyUK = colName;
		        				} else if (!colName.equalsIgnoreCase(theOnlyUK)) {
		        					throw new SQLException("Multi UKs in INSERT ON DUPLICATE KEY UPDATE is NOT support! [" + colName + " AND " + theOnlyUK + "]");
		        				}
		        				Object value = null;
			        			ASTNode arg = args.get(i);
			        			if (arg instanceof LiteralNumber) {
			        				LiteralNumber pNumber = (LiteralNumber) arg;
			        				value = pNumber.getNumber();
			        			} else if (arg instanceof LiteralString) {
			        				LiteralString pString = (LiteralString) arg;
			        				value = pString.getString();
			        			} else if (arg instanceof LiteralNull) {
			        				value = NullValue.getNullValue();
			        			} else if (arg instanceof ParamMarker) {
			    				    ParamMarker pMarker = (ParamMarker)arg;
			    				    int pMarkerIndex = pMarker.getParamIndex();
			    				    // Markers read the value bound for row j; any other expression
			    				    // leaves value null and adds nothing.
			    				    value = getParameterValue(pMarkerIndex, j);			    				    
				    			}
			        			// The NullValue marker is compared by identity; numeric columns
			        			// drop it, as on the literal path.
			        			if(value != null && value == NullValue.getNullValue()){
				    				int dataType = colMeta.getDataType();
				    				switch(dataType){
				    				case Types.BIGINT:
				    				case Types.INTEGER:
				    				case Types.SMALLINT:
				    				case Types.TINYINT:
				    				case Types.NUMERIC:
				    					value = null;
				    					break;
				    				default:
				    					break;
				    				}
			        			} else if(value != null && value instanceof Number){
			        				// A zero in a column whose auto-increment flag starts with Y
			        				// or y is dropped; e.g. id=0 on an auto-increment id adds no
			        				// condition.
			        				if(((Number) value).longValue() == 0){
			        					String autoIncrement = colMeta.getIsAutoincrement();
			        					if(autoIncrement != null &&
			        							(autoIncrement.charAt(0) == 'Y' || autoIncrement.charAt(0) == 'y')){
			        						value = null;
			        					}
			        				}
				        			
			        			}
								
			    				if(value != null){
			    					if(bOrFlag){
			    						bOrFlag = false;
			    					}else{
	        							appender.append(" OR ");
			    					}
			    					TxcObjectWapper.appendParamMarkerObject(attrName,value, appender);
			    				}
							}
						}
					}
				}
			}
			
		}
		// Empty when no key value survived the filtering above.
		return appender.toString();
	}

}
