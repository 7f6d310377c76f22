/*
 * Rebuilds an INSERT statement's SQL text and builds a WHERE clause that reads the inserted rows
 * back, for a transaction layer that records row images. getUserSql prints the statement as
 * parsed, while getUserSql0 inlines each batch line's parameter values. After the INSERT has run
 * on the given statement, executeAndGetRearImage appends getWhereCondition to the base class's
 * select SQL and stores the result as the rear image; the front image is always an empty table.
 * getWhereCondition tries selectByPK when the column list holds the primary key, and otherwise, or
 * if that throws, uses selectByAutoIncreaseKey. That method falls back from generated keys to
 * LAST_INSERT_ID, to an Oracle or PostgreSQL sequence, and finally to matching every inserted
 * field. getParaRow decides throughout whether values are literals in the SQL (0) or come from
 * that many batch lines of bound parameters.
 */
package com.taobao.txc.parser.visitor.cobar;

import com.alibaba.txc.parser.ast.ASTNode;
import com.alibaba.txc.parser.ast.expression.Expression;
import com.alibaba.txc.parser.ast.expression.misc.QueryExpression;
import com.alibaba.txc.parser.ast.expression.primary.Identifier;
import com.alibaba.txc.parser.ast.expression.primary.ParamMarker;
import com.alibaba.txc.parser.ast.expression.primary.RowExpression;
import com.alibaba.txc.parser.ast.expression.primary.literal.LiteralNull;
import com.alibaba.txc.parser.ast.expression.primary.literal.LiteralNumber;
import com.alibaba.txc.parser.ast.expression.primary.literal.LiteralString;
import com.alibaba.txc.parser.ast.stmt.dml.DMLInsertStatement;
import com.alibaba.txc.parser.recognizer.mysql.lexer.MySQLKeywords;
import com.alibaba.txc.parser.util.Pair;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.parser.struct.TxcColumnMeta;
import com.taobao.txc.parser.struct.TxcField;
import com.taobao.txc.parser.struct.TxcIndexMeta;
import com.taobao.txc.parser.struct.TxcTable;
import com.taobao.txc.parser.struct.TxcTableMeta;
import com.taobao.txc.parser.visitor.api.ITxcInsertVisitor;
import com.taobao.txc.resourcemanager.jdbc.TxcDbType;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcStatement;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Visitor for INSERT statements; also collects pk params for further use.
 */
public class InsertVisitor extends CobarBaseVisitor implements ITxcInsertVisitor{
	/**
	 * Shared logger; the debug messages below are guarded by isDebugEnabled so their string
	 * building is skipped when debug is off.
	 */
	private static final LoggerWrap logger = LoggerInit.logger;
	
	/**
	 * Hands the parsed statement wrapper to the base visitor; thisVisitor later unwraps the INSERT
	 * node from it.
	 */
	public InsertVisitor(TxcAstNode stmt) {
		super(stmt);
	}
	
    /**
     * Casts the base visitor's SQL explain object to TxcAstNode and its statement to
     * DMLInsertStatement, so a non-INSERT statement fails here with a ClassCastException.
     */
    protected DMLInsertStatement thisVisitor() {
        return (DMLInsertStatement) ((TxcAstNode)getSQLExplain()).getStatement();
    }

	/**
	 * Intentionally empty: accepting the insert node itself prints nothing, because getUserSql and
	 * getUserSql0 walk the node's parts directly.
	 */
	@Override
	public void visit(DMLInsertStatement node) {
	}

	/**
	 * Builds the INSERT text in the builder from getNullSqlAppenderBuilder; printList and accept
	 * must write into that same builder, since their output is never captured here and the
	 * builder's text is what gets returned.
	 */
	@Override
	public String getUserSql()throws SQLException {
		DMLInsertStatement node = thisVisitor();
		StringBuilder appendable = getNullSqlAppenderBuilder();
        appendable.append("INSERT ");
        // Only the four known modes are accepted; any other value throws IllegalArgumentException
        // before anything else is printed.
        switch (node.getMode()) {
        case DELAY:
            appendable.append("DELAYED ");
            break;
        case HIGH:
            appendable.append("HIGH_PRIORITY ");
            break;
        case LOW:
            appendable.append("LOW_PRIORITY ");
            break;
        case UNDEF:
            break;
        default:
            throw new IllegalArgumentException("unknown mode for INSERT: " + node.getMode());
        }
        if (node.isIgnore()) {
            appendable.append("IGNORE ");
        }
        appendable.append("INTO ");
        // The table name comes from the base class's quoting rather than from the node, so the
        // output uses the same quoting as the image queries.
        appendable.append(getQuotedTableName());
        appendable.append(' ');
        List<Identifier> cols = node.getColumnNameList();
        // The column list is optional; when it is null or empty the output has the form INSERT
        // INTO t VALUES (...).
        if (cols != null && !cols.isEmpty()) {
            appendable.append('(');
            printList(cols);
            appendable.append(") ");
        }
        QueryExpression select = node.getSelect();
        if (select == null) {
            appendable.append("VALUES ");
            List<RowExpression> rows = node.getRowList();
            // A VALUES insert with no rows is rejected rather than producing "VALUES " with
            // nothing after it.
            if (rows == null || rows.isEmpty()) {
                throw new IllegalArgumentException("at least one row for INSERT");
            }
            boolean isFst = true;
            for (RowExpression row : rows) {
            	// Null or empty rows are skipped, and isFst flips only on printed rows, so rows
            	// [(1), (), (2)] print as "VALUES (1), (2)" with no stray comma.
            	if (row != null && !row.getRowExprList().isEmpty()) {
	        		if (isFst) {
	        			isFst = false;
	        		} else {
	        			appendable.append(", ");
	        		}
	        		appendable.append('(');
	        		printList(row.getRowExprList());
	                appendable.append(')');
            	}
            }
        } else {
            // INSERT ... SELECT prints the query through the visitor in place of a VALUES list.
            select.accept(this);
        }
        // Each ON DUPLICATE KEY UPDATE pair prints as key = value, separated by commas.
        List<Pair<Identifier, Expression>> dup = node.getDuplicateUpdate();
        if (dup != null && !dup.isEmpty()) {
            appendable.append(" ON DUPLICATE KEY UPDATE ");
            boolean isFst = true;
            for (Pair<Identifier, Expression> p : dup) {
            	if (isFst) {
            		isFst = false;
            	} else {
            		appendable.append(", ");
            	}
                p.getKey().accept(this);
                appendable.append(" = ");
                p.getValue().accept(this);
            }
        }
		return appendable.toString();
	}
	
	/**
	 * Same output as getUserSql except for the VALUES list, which replacePlaceHolder writes so
	 * that batch parameter values are inlined.
	 */
	@Override
	public String getUserSql0()throws SQLException {
		DMLInsertStatement node = thisVisitor();
		StringBuilder appendable = getNullSqlAppenderBuilder();
        appendable.append("INSERT ");
        switch (node.getMode()) {
        case DELAY:
            appendable.append("DELAYED ");
            break;
        case HIGH:
            appendable.append("HIGH_PRIORITY ");
            break;
        case LOW:
            appendable.append("LOW_PRIORITY ");
            break;
        case UNDEF:
            break;
        default:
            throw new IllegalArgumentException("unknown mode for INSERT: " + node.getMode());
        }
        if (node.isIgnore()) {
            appendable.append("IGNORE ");
        }
        appendable.append("INTO ");
        appendable.append(getQuotedTableName());
        appendable.append(' ');
        List<Identifier> cols = node.getColumnNameList();
        if (cols != null && !cols.isEmpty()) {
            appendable.append('(');
            printList(cols);
            appendable.append(") ");
        }
        QueryExpression select = node.getSelect();
        if (select == null) {
            appendable.append("VALUES ");
            List<RowExpression> rows = node.getRowList();
            if (rows == null || rows.isEmpty()) {
                throw new IllegalArgumentException("at least one row for INSERT");
            }
            // Unlike getUserSql, rows are not filtered for null or empty here; replacePlaceHolder
            // prints every row.
            replacePlaceHolder(rows, cols, appendable);
        } else {
            select.accept(this);
        }
        List<Pair<Identifier, Expression>> dup = node.getDuplicateUpdate();
        if (dup != null && !dup.isEmpty()) {
            appendable.append(" ON DUPLICATE KEY UPDATE ");
            boolean isFst = true;
            for (Pair<Identifier, Expression> p : dup) {
            	if (isFst) {
            		isFst = false;
            	} else {
            		appendable.append(", ");
            	}
                p.getKey().accept(this);
                appendable.append(" = ");
                p.getValue().accept(this);
            }
        }
		return appendable.toString();
	}
	
	
	/**
	 * Requires an explicit column list, because rows are matched to key columns by position; an
	 * INSERT without column names throws SQLException.
	 */
	@Override
	public String getWhereCondition(ITxcStatement st)throws SQLException {
		DMLInsertStatement node = thisVisitor();
		List<RowExpression> rows = node.getRowList();
		final List<Identifier> cols = node.getColumnNameList();
		if (cols == null) {
            throw new SQLException("INSERT SQL [" + node
                    + "] without column names is not supported!");
        }
		
		if (rows != null && !rows.isEmpty()) {
			String whereContition = null; 
			// The double-brace ArrayList collects the upper-case unescaped column names;
			// isContainsPriKey decides from them whether the key-based path applies.
			if (getTableMeta().isContainsPriKey(new ArrayList<String>() {{ for (Identifier col : cols) { add(col.getIdTextUpUnescape()); } }})) {
				try {
					whereContition = selectByPK(rows, cols, st);
				} catch (Exception ex) {
					// fall back to the auto-increment key when the pk lookup fails
					logger.warn("Can NOT selectByPK since: " + ex.getMessage() + ", will try to selectByAutoIncreaseKey");
					whereContition = selectByAutoIncreaseKey(rows, cols, st);
				}
			} else {				
				whereContition = selectByAutoIncreaseKey(rows, cols, st);
			}
			
			if(logger.isDebugEnabled()){
				logger.debug("whereSqlAppender:" + whereContition);
			}
			
			// The leading space lets the result be concatenated directly after getSelectSql(); for
			// example, the condition "ID=5" becomes " WHERE ID=5".
			return String.format(" WHERE %s", whereContition);
		} else {
			throw new IllegalArgumentException("at least one row for INSERT");
		}
	}
	
	/**
	 * An INSERT has no rows before it runs, so the front image is a fresh empty table from
	 * newTxcTable.
	 */
	@Override
	public TxcTable executeAndGetFrontImage(ITxcStatement st)throws SQLException {
		setFrontImage(newTxcTable());
		return getFrontImage();
	}
	
	/**
	 * Must be called after the INSERT has executed on st, because the WHERE clause may read
	 * generated keys, LAST_INSERT_ID or sequence values from that statement's connection.
	 */
	@Override
	public TxcTable executeAndGetRearImage(ITxcStatement st) throws SQLException {
		if (logger.isDebugEnabled()) {
			TxcTableMeta tableMeta = getTableMeta();
			Map<String, TxcIndexMeta> allIndexes = tableMeta.getAllIndexes();
			for (Map.Entry<String, TxcIndexMeta> entry : allIndexes.entrySet()) {
				logger.debug(" [" + entry.getKey() + "--->" + entry.getValue() + "] ");
			}
		}

		// The order matters: the base select, then the WHERE condition, then appendOrderCondition;
		// executeRear runs the result and the table becomes the rear image.
		String sql = getSelectSql()+getWhereCondition(st);
		sql = appendOrderCondition(sql);
		setRearImage(executeRear(st, sql));
		return getRearImage();
	}
	
	/**
	 * set the row sql
	 * @param cols
	 * @param row
	 * @param loop put the current loop number here
	 * @param appender
	 * @throws SQLException
	 */
	private void setRow(List<Identifier> cols, RowExpression row, int loop, StringBuilder appender) throws SQLException {
		// isFirst is per call, so each row's conditions are joined by AND among themselves, and
		// the caller adds OR between rows.
		boolean isFirst = true;
		List<Expression> args = row.getRowExprList();
		// Columns are matched to values by position: value i belongs to cols.get(i).
		for(int i = 0; i < args.size(); i++){
			String attrName = cols.get(i).getIdTextUpUnescape();
			TxcTableMeta tableMeta = getTableMeta();

			TxcColumnMeta colMeta = tableMeta.getColumnMeta(attrName);
			// Only common-type columns take part; values of other column types add no condition.
			if (colMeta.isCommonType()) {
				Object value = null;
				ASTNode arg = args.get(i);
				// Only number literals, string literals and parameter markers yield a value; any
				// other expression, such as NULL or a function call, leaves value null and adds no
				// condition.
				if (arg instanceof LiteralNumber) {
					LiteralNumber pNumber = (LiteralNumber) arg;
					value = pNumber.getNumber();
				} else if (arg instanceof LiteralString) {
					LiteralString pString = (LiteralString) arg;
					value = pString.getString();
				} else if (arg instanceof ParamMarker) {
					ParamMarker pMarker = (ParamMarker) arg;
					int pMarkerIndex = pMarker.getParamIndex();
					// In batch mode, loop selects which batch line's bound value the marker takes.
					value = getParameterValue(pMarkerIndex, loop);
				}
				// For columns (ID, NAME) with values (5, 'a'), two conditions are written, one per
				// column, joined by " AND ".
				if (value != null) {
					if (isFirst) {
						isFirst = false;
					} else {
						appender.append(" AND ");
					}
					TxcObjectWapper.appendParamMarkerObject(attrName,value, appender);
				}
			}
		}
	}
	
	private String selectByAutoIncreaseKey(List<RowExpression> rows, List<Identifier> cols, ITxcStatement st) throws SQLException {
		StringBuilder appender = getNullSqlAppenderBuilder();
		// The inserted rows are identified by the auto-increment column, or by the primary key
		// column when the table has none; with neither, appendByResultSet appends nothing.
		TxcColumnMeta column = getTableMeta().getAutoIncreaseColumn();
		if (logger.isDebugEnabled()) {
			logger.debug("Auto Increase Column: " + column);
		}
		if (column == null) {
			column = getTableMeta().getPrimaryKeyColumn();
			if (logger.isDebugEnabled()) {
				logger.debug("No Auto Increase Column Recognized. Try on PK: " + column);
			}
		}
		ResultSet rs = null;
		// Generated keys come from the underlying target statement, not from the ITxcStatement
		// wrapper.
		try {
			rs = st.getTargetStatement().getGeneratedKeys();
		} catch (SQLException e) {
			// Only SQLState S1009 leads to the SELECT LAST_INSERT_ID() query on the same
			// statement; any other failure is swallowed and leaves rs null.
			if ("S1009".equalsIgnoreCase(e.getSQLState())) {
				rs = st.getTargetStatement().executeQuery("SELECT LAST_INSERT_ID()");
			}
		}
		// The starting length is saved so that later steps can tell whether any key condition was
		// appended, whatever the builder held at the start.
		int appenderLength = appender.length();
		// The key count is kept for the sharding step below, which runs only when exactly one key
		// was found.
		int count = appendByResultSet(appender, column, rs);
		if (rs != null) {
			rs.close();
		}
		// When no keys were found, the current value of a sequence named seq_<table>_pk is tried;
		// for a table named orders, Oracle runs SELECT seq_orders_pk.currval FROM dual.
		if (appender.length() == appenderLength) {
			logger.info("Try workaround on DbType[" + getDbType() + "]");
			if (TxcDbType.ORACLE == getDbType()) {
				String tableName = getTableMeta().getTableName();
				final String seq = "seq_" + tableName + "_pk"; 
				if (logger.isDebugEnabled()) {
					logger.debug("Try sequence [" + seq + "]");
				}
				// try-with-resources closes the sequence statement, and any failure is logged, not
				// thrown, so the all-fields fallback can still run.
				try (Statement seqQueryStat = st.getTargetStatement().getConnection().createStatement()) {
					rs = seqQueryStat.executeQuery("SELECT " + seq + ".currval FROM dual");
					appendByResultSet(appender, column, rs);
				} catch (Throwable ex) {
					logger.warn("Failed to try sequence. " + ex.getMessage(), ex);
				}
			} else if (TxcDbType.POSTGRESQL == getDbType()) {
				String tableName = getTableMeta().getTableName();
				final String seq = "seq_" + tableName + "_pk"; 
				if (logger.isDebugEnabled()) {
					logger.debug("Try sequence [" + seq + "]");
				}
				try (Statement seqQueryStat = st.getTargetStatement().getConnection().createStatement()) {
					rs = seqQueryStat.executeQuery("SELECT CURRVAL('" + seq + "')");
					appendByResultSet(appender, column, rs);
				} catch (Throwable ex) {
					logger.warn("Failed to try sequence. " + ex.getMessage(), ex);
				}
			}
		}
		// The last resort: no key value was found at all, so every inserted common-type value
		// becomes a condition.
		if (appender.length() == appenderLength) {
			logger.info("Try to SELECT by all-fields. ");
			selectByAllFields(appender, rows, cols);
		}
		// With exactly one generated key on a sharded data source, sharding-key equalities are
		// added with AND after the key condition, for example ID=7 followed by " AND " and the
		// USER_ID condition.
		if (count == 1 && st.getTxcConnection().getTxcDataSource().isSharding() && null != getTableMeta().getShardingKeys() && null != rows && null != cols) {
			RowExpression row = rows.get(0);
			// getParaRow 0 means literal values, so only the first row's literals are used;
			// otherwise the first row's parameter markers are resolved for each batch line from 1
			// to lineNum.
			int lineNum = getParaRow();
            if (lineNum == 0) {
                List<Expression> args = row.getRowExprList();
                for (int i = 0; i < args.size(); i++){
                    String attrName = cols.get(i).getIdTextUpUnescape();
                    TxcTableMeta tableMeta = getTableMeta();
                    // Maps each upper-case sharding key, wrapped in backticks when it is a MySQL
                    // keyword, to its column metadata; the map is rebuilt for every column.
                    Map<String,TxcColumnMeta> index = new HashMap<String,TxcColumnMeta>();
                    for (String shardingKey : tableMeta.getShardingKeys()) {
                        String name = shardingKey.toUpperCase();
                        if (MySQLKeywords.DEFAULT_KEYWORDS.isKeyword(name)) {
                            name = "`" + name + "`";
                        }
                        if (!index.containsKey(name)) {
                            index.put(name, getAttrMeta(tableMeta, shardingKey.toUpperCase()));
                        }
                    }
                    TxcColumnMeta colMeta = getAttrMeta(tableMeta, attrName);
                    // Columns that are not common types or are not sharding keys are skipped; the
                    // lookup uses the metadata's upper-case column name.
                    if(!colMeta.isCommonType()) {
                        continue;
                    }
                    String tableName = tableMeta.getTableName();
                    String colName = colMeta.getColumnName().toUpperCase();
                    if (index.get(colName) == null) {
                        continue;
                    }
                    Object value = null;
                    ASTNode arg = args.get(i);
                    if (arg instanceof LiteralNumber) {
                        LiteralNumber pNumber = (LiteralNumber) arg;
                        value = pNumber.getNumber();
                    } else if (arg instanceof LiteralString) {
                        LiteralString pString = (LiteralString) arg;
                        value = pString.getString();
                    } else {
                        // In literal mode a sharding-key value must be a number or string literal;
                        // anything else throws SQLException.
                        throw new SQLException("type of pk is:" + arg.toString());
                    }
                    // The column is qualified as table.column in this branch only; the batch
                    // branch below writes the bare column name.
                    attrName = String.format("%s.%s", tableName, attrName);
                    if (value != null) {
                        appender.append(" AND ");
                        TxcObjectWapper.appendParamMarkerObject(attrName, value,appender);
                    }
                }
            } else {
                // Each batch line appends its sharding conditions with AND, so two lines add both
                // lines' values to the same conjunction.
                for (int j = 1; j <= lineNum; j++) {
                    List<Expression> args = row.getRowExprList();
                    for (int i = 0; i < args.size(); i++){
                        String attrName = cols.get(i).getIdTextUpUnescape();
                        TxcTableMeta tableMeta = getTableMeta();
                        Map<String,TxcColumnMeta> index = new HashMap<String,TxcColumnMeta>();
                        for (String shardingKey : tableMeta.getShardingKeys()) {
                            String name = shardingKey.toUpperCase();
                            if (MySQLKeywords.DEFAULT_KEYWORDS.isKeyword(name)) {
                                name = "`" + name + "`";
                            }
                            if (!index.containsKey(name)) {
                                index.put(name, getAttrMeta(tableMeta, shardingKey.toUpperCase()));
                            }
                        }
                        TxcColumnMeta colMeta = getAttrMeta(tableMeta, attrName);
    					if(!colMeta.isCommonType()) {
    						continue;
    					}
    					String colName = colMeta.getColumnName().toUpperCase();
                        if (index.get(colName) == null) {
                            continue;
                        }
                        Object value = null;
                        ASTNode arg = args.get(i);
                        if (arg instanceof LiteralNumber) {
                            LiteralNumber pNumber = (LiteralNumber) arg;
                            value = pNumber.getNumber();
                        } else if (arg instanceof LiteralString) {
                            LiteralString pString = (LiteralString) arg;
                            value = pString.getString();
                        } else if (arg instanceof ParamMarker) {
                            ParamMarker pMarker = (ParamMarker) arg;
                            int pMarkerIndex = pMarker.getParamIndex();
                            value = getParameterValue(pMarkerIndex, j);
                        }
                        if (value != null) {
                            appender.append(" AND ");
                            TxcObjectWapper.appendParamMarkerObject(attrName, value, appender);
                        }
                    }
                }
            }
		}
		return appender.toString();
	}
	
	/**
	 * Appends column=value for each row of rs, using the first result column, joined by OR, and
	 * returns the number of rows read; keys 10 and 11 for column ID give "ID=10 OR ID=11" and 2.
	 */
	private int appendByResultSet(StringBuilder appender, TxcColumnMeta column, ResultSet rs) throws SQLException {
		// With no key column known, rs is not read and 0 is returned.
		if (column == null) {
			return 0;
		}
		int count = 0;
		if (rs != null) {
			boolean bOrFlag = true;
			while (rs.next()) {
				count++;
				if (bOrFlag) {
					bOrFlag = false;
				} else {
					appender.append(" OR ");
				}
				appender.append(column.getColumnName());
				appender.append("=");
				// The value is appended through its string form, without quotes, which suits
				// numeric keys.
				appender.append(rs.getObject(1));
			}
		}
		return count;
	}
	
	/**
	 * Writes one AND group per inserted row, joined by OR; no parentheses are needed because SQL
	 * binds AND tighter than OR.
	 */
	private void selectByAllFields(StringBuilder appender, List<RowExpression> rows, List<Identifier> cols) throws SQLException {
		boolean bOrFlag = true;
		int lineNum = getParaRow();
		// In literal mode each non-empty row is one group; the loop number 1 passed to setRow is
		// not used here because literal rows hold no markers.
		if (lineNum == 0) {
			for (RowExpression row : rows) {
				if (row != null && !row.getRowExprList().isEmpty()) {
					if (bOrFlag) {
						bOrFlag = false;
					} else {
						appender.append(" OR ");
					}

					setRow(cols, row, 1, appender);

				}
			}
		} else {
			// In batch mode only the first row's template is used, once for each batch line from 1
			// to lineNum.
			RowExpression row = rows.get(0);
			for (int i = 1; i <= lineNum; i++) {
				if (bOrFlag) {
					bOrFlag = false;
				} else {
					appender.append(" OR ");
				}

				setRow(cols, row, i, appender);
			}
		}
	}
	
	/**
	 * A getParaRow() of 0 means the values are literals in the SQL and are printed through the
	 * visitor. Otherwise every row is repeated once per batch line, from 1 to lineNum, with that
	 * line's parameter values inlined.
	 */
	private void replacePlaceHolder(List<RowExpression> rows, List<Identifier> cols, StringBuilder appendable) throws SQLException {
		int lineNum = getParaRow();
		if (lineNum == 0) {
			for (RowExpression row : rows) {
				// The identity check against rows.get(0) starts the first row with "(" and each
				// later row with ", (".
				appendable.append(row == rows.get(0) ? "(" : ", (");
				List<Expression> args = row.getRowExprList();
				boolean isFirst = true;
				for (int index = 0; index < args.size(); index++) {
					ASTNode arg = args.get(index);
					if (isFirst) {
						isFirst = false;
					} else {
						appendable.append(", ");
					}
					arg.accept(this);
				}
				appendable.append(')');
			}
		} else {
			boolean isFst = true;
			// In batch mode every batch line repeats all rows; lineNum 2 with row (?, ?) bound to
			// (1,'a') and (2,'b') gives "(1, 'a'), (2, 'b')".
			for (int line = 1; line <= lineNum; line++) {
				if (isFst) {
					isFst = false;
				} else {
					appendable.append(", ");
				}
				for (RowExpression row : rows) {
					appendable.append(row == rows.get(0) ? "(" : ", (");
					List<Expression> args = row.getRowExprList();
					boolean isFirst = true;
					for (int index = 0; index < args.size(); index++) {
						ASTNode arg = args.get(index);
						if (isFirst) {
							isFirst = false;
						} else {
							appendable.append(", ");
						}
						// Only parameter markers are replaced, with that line's bound value;
						// literals and other expressions print through the visitor unchanged.
						if (arg instanceof ParamMarker) {
							ParamMarker pMarker = (ParamMarker) arg;
							int pMarkerIndex = pMarker.getParamIndex();
							appendLiteral(getParameterValue(pMarkerIndex, line), appendable);
						} else {
							arg.accept(this);
						}
					}
					appendable.append(')');
				}
			}
		}
	}
	
	/**
	 * Null and the NullValue marker render as NULL. Numbers and booleans render bare; byte arrays and
	 * dates are written by TxcObjectWapper (X'4869' for "Hi", a date as its date-time text). Everything
	 * else becomes a quoted string with each quote doubled, so O'Brien becomes 'O''Brien'.
	 * Backslashes are doubled too (a\b becomes 'a\\b'), except on Oracle and PostgreSQL, where a
	 * backslash is an ordinary character.
	 */
	private void appendLiteral(Object value, StringBuilder appendable) throws SQLException {
		if (value == null || value == NullValue.getNullValue()) {
			appendable.append("NULL");
			return;
		}
		if (value instanceof Number || value instanceof Boolean) {
			appendable.append(value);
			return;
		}
		if (value instanceof byte[] || value instanceof java.util.Date) {
			TxcObjectWapper.appendParamMarkerObject(value, appendable);
			return;
		}
		// The backslash rule is decided once per value from the data source type.
		boolean escapeBackslash = TxcDbType.ORACLE != getDbType() && TxcDbType.POSTGRESQL != getDbType();
		String text = value.toString();
		appendable.append('\'');
		for (int k = 0; k < text.length(); k++) {
			char c = text.charAt(k);
			if (c == '\'') {
				appendable.append("''");
			} else if (c == '\\' && escapeBackslash) {
				appendable.append("\\\\");
			} else {
				appendable.append(c);
			}
		}
		appendable.append('\'');
	}
	
	/**
	 * Builds an OR of per-row AND groups over the key columns, which are the primary key plus any
	 * sharding keys on a sharded source; keys the database generates are collected afterwards from
	 * generated keys.
	 */
	protected String selectByPK(List<RowExpression> rows, List<Identifier> cols, ITxcStatement st) throws SQLException {
		StringBuilder appender = getNullSqlAppenderBuilder();
		int lineNum = getParaRow();
		// bOrFlag and bAndFlag stay true until the first condition is written, rowStart marks a
		// row with no condition yet, bNextVal records that some key was generated, and pkColName
		// names that key.
		boolean bOrFlag = true;
		boolean bAndFlag = true;
		boolean bNextVal = false;
		String pkColName = null;
		if (lineNum == 0) {
			//AND间逻辑
			for (RowExpression row : rows) {
				if (row != null && !row.getRowExprList().isEmpty()) {
					List<Expression> args = row.getRowExprList();
					boolean rowStart = true;
					for (int i = 0; i < args.size(); i++){
						String attrName = cols.get(i).getIdTextUpUnescape();
						TxcTableMeta tableMeta = getTableMeta();
						// On a sharded source, sharding keys are added with put to the map
						// returned by getPrimaryKeyMap, backtick-quoted when they are MySQL
						// keywords.
						Map<String, TxcColumnMeta> index = tableMeta.getPrimaryKeyMap();
						if (st.getTxcConnection().getTxcDataSource().isSharding() && null != tableMeta.getShardingKeys()) {
							for (String shardingKey : tableMeta.getShardingKeys()) {
								String name = shardingKey.toUpperCase();
								if (MySQLKeywords.DEFAULT_KEYWORDS.isKeyword(name)) {
									name = "`" + name + "`";
								}
								if (!index.containsKey(name)) {
									index.put(name, getAttrMeta(tableMeta, shardingKey.toUpperCase()));
								}
							}
						}
						TxcColumnMeta colMeta = getAttrMeta(tableMeta, attrName);
						String tableName = tableMeta.getTableName();
						String colName = colMeta.getColumnName().toUpperCase();
						// Only columns found in the key map contribute; a key column of a
						// non-common type throws SQLException.
						if (index.get(colName) != null) {
							if (!colMeta.isCommonType()) {
								throw new SQLException("unsupport pk type:" + colMeta.getDataType());
							}
							Object value = null;
							ASTNode arg = args.get(i);
							if (arg instanceof LiteralNumber) {
								LiteralNumber pNumber = (LiteralNumber) arg;
								value = pNumber.getNumber();
								// A literal 0 in an auto-increment column (IsAutoincrement
								// starting with Y or y) means the database chose the key, so the
								// value is dropped and the generated keys are used; equals(0)
								// matches only an Integer zero.
								if(value != null && value.equals(0)){
									String autoIncrement = colMeta.getIsAutoincrement();
									if(autoIncrement != null && (autoIncrement.charAt(0) == 'Y' || autoIncrement.charAt(0) == 'y')){
										value = null;
										bNextVal = true;
										pkColName = colName;
									}
								}
							} else if (arg instanceof LiteralString) {
								LiteralString pString = (LiteralString) arg;
								value = pString.getString();
							} else if (arg instanceof LiteralNull) {
								value = NullValue.getNullValue();
								int dataType = colMeta.getDataType();
								switch(dataType){
								case Types.BIGINT:
								case Types.INTEGER:
								case Types.SMALLINT:
								case Types.TINYINT:
								case Types.NUMERIC:
									value = null;
									bNextVal = true;
									pkColName = colName;
									break;
								default:
									break;
								}
							} else if(arg instanceof Identifier && ((Identifier)arg).isSequenceNextval()){
								bNextVal = true;
								pkColName = colName;
							} else {
								// Any other expression in a key column throws, which makes
								// getWhereCondition fall back to selectByAutoIncreaseKey.
								throw new SQLException("type of pk is:" + arg.toString());
							}
							// Conditions use table.column; for a composite key (A, B) and two rows
							// the result reads A1 AND B1 OR A2 AND B2.
							attrName = String.format("%s.%s", tableName, attrName);
							if (value != null) {
								boolean hasOr = false;
								// A new row's group starts with OR at its first key column with a
								// value. When both OR and AND would apply, the OR stands alone in
								// place of the AND.
								if (rowStart && !bOrFlag) {
									appender.append(" OR ");
									hasOr = true;
								}
								// Within a row, every condition after the first is joined by AND
								// unless an OR was just written.
								if (bAndFlag) {
									bAndFlag = false;
								} else {
									if (!hasOr) {
										appender.append(" AND ");
									}
								}
								TxcObjectWapper.appendParamMarkerObject(attrName, value, appender);
								bOrFlag = false;
								rowStart = false;
							}
						}
					}
				}
			}
		} else {
			//AND间逻辑
					TxcTableMeta tableMeta = getTableMeta();
					// In batch mode the key map, with any sharding keys, is built once before the
					// loops.
					Map<String, TxcColumnMeta> index = tableMeta.getPrimaryKeyMap();
					if (st.getTxcConnection().getTxcDataSource().isSharding() && null != tableMeta.getShardingKeys()) {
						for (String shardingKey : tableMeta.getShardingKeys()) {
							String name = shardingKey.toUpperCase();
							if (MySQLKeywords.DEFAULT_KEYWORDS.isKeyword(name)) {
								name = "`" + name + "`";
							}
							if (!index.containsKey(name)) {
								index.put(name, getAttrMeta(tableMeta, shardingKey.toUpperCase()));
							}
						}
					}

					// Each row is expanded once per batch line j, and parameter markers take line
					// j's values, so one row with lineNum 3 yields three OR groups.
					for (RowExpression row : rows) {
						for (int j = 1; j <= lineNum; j++) {

							List<Expression> args = row.getRowExprList();
							boolean rowStart = true;
							for (int i = 0; i < args.size(); i++) {
								String attrName = cols.get(i).getIdTextUpUnescape();
								TxcColumnMeta colMeta = getAttrMeta(tableMeta, attrName);
								String colName = colMeta.getColumnName().toUpperCase();
								if (index.get(colName) != null) {
									if (!colMeta.isCommonType()) {
										throw new SQLException("unsupport pk type:" + colMeta.getDataType());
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
									} else if(arg instanceof Identifier && ((Identifier)arg).isSequenceNextval()){
										bNextVal = true;
										pkColName = colName;
									} else if (arg instanceof ParamMarker) {
										ParamMarker pMarker = (ParamMarker) arg;
										int pMarkerIndex = pMarker.getParamIndex();
										value = getParameterValue(pMarkerIndex, j);

									}
									// A NULL, whether literal or bound, in an integer-type key
									// column means the key was generated; the condition is
									// dropped.
									if (value != null && value == NullValue.getNullValue()) {
										int dataType = colMeta.getDataType();
										switch (dataType) {
											case Types.BIGINT:
											case Types.INTEGER:
											case Types.SMALLINT:
											case Types.TINYINT:
											case Types.NUMERIC:
												value = null;
												bNextVal = true;
												pkColName = colName;
												break;
											default:
												break;
										}
									} else {
										// Unlike the literal branch, longValue() == 0 catches a
										// zero of any Number type before the auto-increment check.
										if (value != null && value instanceof Number && ((Number) value).longValue() == 0){
											String autoIncrement = colMeta.getIsAutoincrement();
											if (autoIncrement != null && (autoIncrement.charAt(0) == 'Y' || autoIncrement.charAt(0) == 'y')){
												value = null;
												bNextVal = true;
												pkColName = colName;
											}
										}
									}
									if (value != null) {
										boolean hasOr = false;
										if (rowStart && !bOrFlag) {
											appender.append(" OR ");
											hasOr = true;
										}
										if (bAndFlag) {
											bAndFlag = false;
										} else {
											if (!hasOr) {
												appender.append(" AND ");
											}
										}
										TxcObjectWapper.appendParamMarkerObject(attrName, value, appender);
										bOrFlag = false;
										rowStart = false;
									}
								}
							}
						}
					}
		}
		// Generated keys are joined by OR onto what was already written, unqualified, as
		// pkColName=value.
		if(bNextVal){
			// These keys come from the ITxcStatement itself; no result set or no key column name
			// throws IllegalArgumentException, which getWhereCondition catches before falling
			// back.
			ResultSet rs = st.getGeneratedKeys();
			if(rs == null || StringUtils.isEmpty(pkColName)){
				throw new IllegalArgumentException("pk is not generated id or pk column is invalid " + pkColName);
			}
			int genPkCount = 0;
			while(rs.next()){
				if(bOrFlag){
					bOrFlag = false;
				} else {
					appender.append(" OR ");
				}
	            appender.append(pkColName);
	            appender.append("=");
	            appender.append(rs.getObject(1));
	            genPkCount ++;
			}
			rs.close();
			// Zero generated keys also throws, so the caller falls back instead of returning a
			// condition without them.
			if(genPkCount == 0){
				throw new IllegalArgumentException("pk is not generated id " + pkColName);
			}
		}
		return appender.toString();
	}
	
	/**
	 * Looks the column up by its upper-case name, then by its lower-case name in getAllColumns;
	 * returns null when neither matches.
	 */
	private TxcColumnMeta getAttrMeta(TxcTableMeta tableMeta, String upAttrName) {
		TxcColumnMeta colMeta = tableMeta.getColumnMeta(upAttrName);
		if (colMeta == null) {
			// fall back to the lower-case column name
			colMeta = tableMeta.getAllColumns().get(upAttrName.toLowerCase());
		}
		return colMeta;
	}
	
	/**
	 * Returns one list of primary-key fields per inserted row, or per row and batch line in batch
	 * mode, or null when the column list lacks the primary key.
	 */
	@Override
	public List<List<TxcField>> getpks()throws SQLException{
		DMLInsertStatement node = thisVisitor();
		List<RowExpression> rows = node.getRowList();
		final List<Identifier> cols = node.getColumnNameList();
		if (cols == null) {
            throw new SQLException("INSERT SQL [" + node
                    + "] without column names is not supported!");
        }
		TxcTableMeta tableMeta = getTableMeta();
		if(rows != null && !rows.isEmpty()){
            // Uses the same key test as getWhereCondition, so both methods agree on when key
            // values are available.
            if(tableMeta.isContainsPriKey(new ArrayList<String>() {{ for (Identifier col : cols) { add(col.getIdTextUpUnescape()); } }})){
                List<List<TxcField>> pks = new ArrayList<List<TxcField>>();
                int lineNum = getParaRow();
                if (lineNum == 0) {
                    //AND间逻辑
                    for (RowExpression row : rows) {
                        if (row != null && !row.getRowExprList().isEmpty()) {

                            List<TxcField> fields = new ArrayList<TxcField>();
                            List<Expression> args = row.getRowExprList();
                            for (int i = 0; i < args.size(); i++){
                                TxcField field = new TxcField();

                                String colName = cols.get(i).getIdTextUpUnescape();
                                Map<String, TxcColumnMeta> indexs = tableMeta.getPrimaryKeyMap();
                                // Keys are looked up by the upper-case unescaped name only; unlike
                                // selectByPK there is no lower-case fallback and sharding keys are
                                // not included.
                                TxcColumnMeta index = indexs.get(colName);

                                if(index != null){//pk
                                    // Values other than number or string literals, such as NULL or
                                    // a function call, leave the value null, but the field is
                                    // still added with its name and type.
                                    Object value = null;
                                    ASTNode arg = args.get(i);
                                    if (arg instanceof LiteralNumber) {
                                        LiteralNumber pNumber = (LiteralNumber) arg;
                                        value = pNumber.getNumber();
                                    } else if (arg instanceof LiteralString) {
                                        LiteralString pString = (LiteralString) arg;
                                        value = pString.getString();
                                    }
                                    field.setName(index.getColumnName());
                                    field.setType(index.getDataType());
                                    field.setValue(value);
                                    fields.add(field);
                                }
                            }
                            if(fields.size() > 0){
                                pks.add(fields);
                            }
                        }
                    }
                } else {
                    //AND间逻辑
                    for (RowExpression row : rows) {
                        // getParaRow is read again on each pass, and markers take batch line j's
                        // bound value.
                        for (int j = 1; j <= getParaRow(); j++) {

                            List<TxcField> fields = new ArrayList<TxcField>();
                            List<Expression> args = row.getRowExprList();
                            for (int i = 0; i < args.size(); i++){
                                TxcField field = new TxcField();

                                String colName = cols.get(i).getIdTextUpUnescape();
                                Map<String, TxcColumnMeta> indexs = tableMeta.getPrimaryKeyMap();
                                TxcColumnMeta index = indexs.get(colName);

                                if (index != null) {
                                    Object value = null;
                                    ASTNode arg = args.get(i);
                                    if (arg instanceof LiteralNumber) {
                                        LiteralNumber pNumber = (LiteralNumber) arg;
                                        value = pNumber.getNumber();
                                    } else if (arg instanceof LiteralString) {
                                        LiteralString pString = (LiteralString) arg;
                                        value = pString.getString();
                                    } else if (arg instanceof ParamMarker) {
                                        ParamMarker pMarker = (ParamMarker) arg;
                                        int pMarkerIndex = pMarker.getParamIndex();
                                        value = getParameterValue(pMarkerIndex, j);
                                    }
                                    field.setName(index.getColumnName());
                                    field.setType(index.getDataType());
                                    field.setValue(value);
                                    fields.add(field);
                                }
                            }
                            // Rows whose columns hold no primary key produce no entry, so the
                            // result can be shorter than the row count.
                            if(fields.size() > 0){
                                pks.add(fields);
                            }
                        }
                    }
                }
                return pks;
            }
            else{
                // null, not an empty list, signals that the inserted columns do not include the
                // primary key.
                return null;
            }
		} else {
			throw new IllegalArgumentException("at least one row for INSERT");
		}
	}
	
}
