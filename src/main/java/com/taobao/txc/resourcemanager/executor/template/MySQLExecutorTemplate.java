/*
 * Builds and runs parameterised UPDATE, INSERT and DELETE statements from a row image (TxcLine)
 * and table metadata on the connection's target JDBC connection. Each builder walks the line's
 * fields, writing column names quoted by database type. It collects values and SQL types in the
 * same order as the ? placeholders it appends, then binds them by position. Primary-key and
 * sharding columns decide which fields land in SET and which in WHERE. setParameterValue turns
 * text or epoch milliseconds into DATE, TIME and TIMESTAMP parameters and passes other types to
 * the driver or to Spring's StatementCreatorUtils.
 */
package com.taobao.txc.resourcemanager.executor.template;

import com.alibaba.fastjson.JSON;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.parser.struct.TxcField;
import com.taobao.txc.parser.struct.TxcLine;
import com.taobao.txc.parser.struct.TxcTableMeta;
import com.taobao.txc.resourcemanager.jdbc.TxcDbType;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcConnection;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.core.StatementCreatorUtils;

public class MySQLExecutorTemplate {
	private static final LoggerWrap logger = LoggerInit.logger;

	/**
	 * Supplies both the database type that drives identifier quoting and the target connection
	 * that prepares and runs every statement.
	 */
	private final ITxcConnection conn;

    public MySQLExecutorTemplate(ITxcConnection conn) throws SQLException{
        this.conn = conn;
    }

    /**
     * Writes a backtick for every database type except Oracle. PostgreSQL and POLARDB_O names
     * reach this only from deleteByPK's callers, because the other builders lowercase those names
     * instead.
     */
    private void appendEscape(StringBuilder sb) throws SQLException{
        if (conn.getDsType() != TxcDbType.ORACLE)
            sb.append('`');
    }

	/**
	 * Emits "UPDATE t SET non-key columns = ? WHERE key columns = ? AND non-key sharding columns =
	 * ?". Example on a sharded table with fields id (pk), name and region (sharding key): "UPDATE
	 * t SET `name` = ? WHERE `id` = ? AND `region` = ?", bound with name, id, region in that
	 * order.
	 */
	public void updateByPks(TxcLine line, TxcTableMeta meta) throws SQLException {
		StringBuilder appender = new StringBuilder();
        List<Object> values = new ArrayList<Object>();
        List<Integer> types = new ArrayList<Integer>();
		appender.append("UPDATE ");
		appender.append(meta.getTableName());
		appender.append(" SET ");

		boolean isFirst = true;
		List<TxcField> fields = line.getFieldsList();
		for (TxcField field : fields) {
			// Keys and, on sharded tables, sharding columns are not rewritten; they identify the
			// row instead.
			if (field.isKey(meta.getPkName()) || (meta.isSharding() && isShardingColumn(meta, field.getName()))) {
				continue;
			}

			String name = field.getName();
			// A field without a name gets neither a clause nor a value, which also keeps
			// bulidAppender's charAt(0) from being reached with null.
			if (name == null) {
				continue;
			}

			if (isFirst) {
				isFirst = false;
			} else {
				appender.append(", ");
			}

            bulidAppender(field, values, types, appender);
		}

		appender.append(" WHERE ");
		isFirst = true;
		for (TxcField field : fields) {
			if (!field.isKey(meta.getPkName())) {
				continue;
			}
			String name = field.getName();
			if (name == null) {
				continue;
			}
			if (isFirst) {
				isFirst = false;
			} else {
				appender.append(" AND ");
			}
            bulidAppender(field, values, types, appender);
		}

		// Each sharding term is prefixed with AND, so this relies on at least one key term already
		// written after WHERE.
		if (meta.isSharding()) {
			for (TxcField field : fields) {
				String name = field.getName();
				if (name == null) {
					continue;
				}
				if (!isShardingColumn(meta, name)) {
					continue;
				}

				// A sharding column that is also a key was already matched in the key loop, so
				// skipping it avoids a duplicate term and a duplicate bind.
				if(field.isKey(meta.getPkName())){
					continue;
				}

				appender.append(" AND ");
                bulidAppender(field, values, types, appender);
			}
		}
		
		
		PreparedStatement pst = null;

		try {
			logger.info("sql:" + appender.toString());

			pst = conn.getTargetConnection().prepareStatement(appender.toString());
            // Values were collected in the exact order their placeholders were appended, so
            // binding them by position lines each one up with its column.
            setParameterValues(pst, values, types);
			pst.execute();
		} finally {
			if (pst != null) {
				pst.close();
			}
		}
	}

    /**
     * Writes "name = ?" and pushes the field's value and type together, which keeps value i tied
     * to placeholder i. A name starting with a backtick or double quote counts as already quoted
     * and is written as is. PostgreSQL and POLARDB_O names are lowercased without quotes, and any
     * other name is escaped. The name must be non-null and non-empty.
     */
    private void bulidAppender(TxcField field, List<Object> values, List<Integer> types, StringBuilder appender)
        throws SQLException {
        String name = field.getName();

        if(name.charAt(0) == '`'||name.charAt(0) == '"'){
            appender.append(name);
            values.add(field.getValue());
            types.add( field.getType());
        } else{
            if(conn.getDsType() == TxcDbType.POSTGRESQL || conn.getDsType() == TxcDbType.POLARDB_O){
                appender.append(name.toLowerCase());
                values.add(field.getValue());
                types.add( field.getType());
            }else {
                appendEscape(appender);
                appender.append(name);
                appendEscape(appender);
                values.add(field.getValue());
                types.add( field.getType());
            }
        }
        appender.append(" = ");
        appender.append('?');
    }


    /**
     * The rule text is spliced in verbatim as the SET clause, and every named field, not just the
     * keys, becomes an equality term in WHERE. The bind list covers only those WHERE placeholders,
     * so the rule must carry no placeholders of its own.
     */
    public void updateByRule(TxcLine line, TxcTableMeta meta, String rule) throws SQLException {
		StringBuilder appender = new StringBuilder();
		appender.append("UPDATE ");
		appender.append(meta.getTableName());
		appender.append(" SET ");
		appender.append(rule);
		appender.append(" WHERE ");
		
		boolean isFirst = true;
		List<TxcField> fields = line.getFieldsList();
		for (TxcField field : fields) {
			String name = field.getName();
			if (name == null) {
				continue;
			}

			if (isFirst) {
				isFirst = false;
			} else {
				appender.append(" AND ");
			}

			if(name.charAt(0) == '`'||name.charAt(0) == '"'){
				appender.append(name);
			}else{
			    // Same quoting choice as bulidAppender, but only the name is written here; the
			    // values are collected later by appendValuesAndTypes.
			    if(conn.getDsType() == TxcDbType.POSTGRESQL || conn.getDsType() == TxcDbType.POLARDB_O){
                    appender.append(name.toLowerCase());
                }else {
                    appendEscape(appender);
                    appender.append(name);
                    appendEscape(appender);
                }
			}

			appender.append(" = ");
			appender.append('?');
		}
		
		PreparedStatement pst = null;

		try {
			pst = conn.getTargetConnection().prepareStatement(appender.toString());

            List<Object> values = new ArrayList<Object>();
            List<Integer> types = new ArrayList<Integer>();

            appendValuesAndTypes(fields, values, types, meta);
            setParameterValues(pst, values, types);
			pst.execute();
		} finally {
			if (pst != null) {
				pst.close();
			}
		}
	}

	/**
	 * Columns with a null name or a null value are left out of both the column list and VALUES, so
	 * the database applies its own default for them. Example: id=1, name=null, age=3 gives "INSERT
	 * INTO t(`id`, `age`) VALUES (?, ?)" bound with 1 and 3.
	 */
	public void insertByLine(TxcLine line, TxcTableMeta meta) throws SQLException {
		StringBuilder appender = new StringBuilder();
		
		List<TxcField> fields = line.getFieldsList();
		List<Object> values = new ArrayList<Object>();
		List<Integer> types = new ArrayList<Integer>();

		appender.append("INSERT INTO ");
		appender.append(meta.getTableName());
		appender.append("(");
		
		boolean isFirst = true;
		for (TxcField field : fields) {
			String name = field.getName();
			if (name == null) {
				continue;
			}

            // The same two skips appear in the placeholder loop below, and they must stay
            // identical or the column count and the ? count drift apart.
            if(null == field.getValue()){
                continue;
            }


			if (isFirst) {
				isFirst = false;
			} else {
				appender.append(", ");
			}

			if(name.charAt(0) == '`'||name.charAt(0) == '"'){
				appender.append(name);
                values.add( field.getValue());
                types.add( field.getType());
			} else{
                if(conn.getDsType() == TxcDbType.POSTGRESQL || conn.getDsType() == TxcDbType.POLARDB_O){
                    appender.append(name.toLowerCase());
                    values.add(field.getValue());
                    types.add( field.getType());
                }else {
                    appendEscape(appender);
                    appender.append(name);
                    appendEscape(appender);
                    values.add( field.getValue());
                    types.add( field.getType());
                }
            }
		}
		
		appender.append(")");
		appender.append(" VALUES ");
		appender.append("(");
		
		isFirst = true;
		for (TxcField field : fields) {
			String name = field.getName();
			if (name == null) {
				continue;
			}

            if(null == field.getValue()){
                continue;
            }

			if (isFirst) {
				isFirst = false;
			} else {
				appender.append(", ");
			}
			appender.append('?');
		}
		
		appender.append(")");
		
		logger.info("undo sql:" + appender.toString());
		
		PreparedStatement pst = null;

		try {
			pst = conn.getTargetConnection().prepareStatement(appender.toString());
            setParameterValues(pst, values, types);
			pst.execute();
		} finally {
			if (pst != null) {
				pst.close();
			}
		}
	}

    /**
     * Prepares one DELETE from the first line's fields and adds one batch entry per line, so lines
     * must be non-empty and all must share the same field layout. Column names are written raw
     * from field.name, with no quoting.
     */
    public void deleteByPK(List<TxcLine> lines, TxcTableMeta meta) throws SQLException {
        StringBuilder appender = new StringBuilder();
        appender.append("DELETE FROM ");
        appender.append(meta.getTableName());
        appender.append(" WHERE ");

        boolean isFirst = true;
        List<TxcField> fields = lines.get(0).getFieldsList();
        for (TxcField field : fields) {
             // The WHERE text keeps key fields and, on sharded tables, fields reported by
             // isShardingKey. The bind loop below uses isShardingColumn, so both tests must pick
             // the same fields in the same order.
             if (!field.isKey(meta.getPkName()) && !(meta.isSharding() && field.isShardingKey(meta.getShardingKeys()))) {
                continue;
            }

            if (isFirst) {
                isFirst = false;
            } else {
                appender.append(" AND ");
            }

            appender.append(field.name);

            appender.append(" = ");
            appender.append("?");
        }

        PreparedStatement pst = null;


        try {
            pst = conn.getTargetConnection().prepareStatement(appender.toString());
            if(logger.isInfoEnabled()) {
                logger.info("insert undo execute sql: "+appender.toString());
            }
            for (TxcLine line : lines) {

                List<Object> values = new ArrayList<Object>();
                List<Integer> types = new ArrayList<Integer>();
                for (TxcField field: line.getFieldsList()) {

                     if (!field.isKey(meta.getPkName()) && !(isShardingColumn(meta, field.getName()))) {
                         continue;
                     }
                    values.add(field.getValue());
                    types.add(field.getType());
                }

                // A line with no key or sharding field sets no parameters here, yet it still adds
                // a batch entry.
                if(values.size()>0) {
                    setParameterValues(pst, values, types);
                    if(logger.isInfoEnabled()) {
                        logger.info("undo params: "+ Arrays.toString(values.toArray()));
                    }
                }
                pst.addBatch();
            }

            // All per-line deletes run as one batch.
            pst.executeBatch();
        } finally {
            if (pst != null) {
                pst.close();
            }
        }
    }
	
	/**
	 * Collects every field's value and type in list order, including fields with a null name.
	 */
	private void getValuesAndTypesAll(List<TxcField> fields, List<Object> values, List<Integer> types) {
        for (TxcField field : fields) {
            values.add(field.getValue());
            types.add(field.getType());
        }
    }

    /**
     * Bind list for updateByRule, in field order, so the i-th value meets the i-th WHERE
     * placeholder.
     */
    private void appendValuesAndTypes(List<TxcField> fields, List<Object> values, List<Integer> types, TxcTableMeta meta) {
        for (TxcField field : fields) {
            // Fields with a null name get no placeholder in updateByRule, so they get no value.
            if (field.getName() == null) {
                continue;
            }
            values.add(field.getValue());
            types.add(field.getType());
        }
    }

    /**
     * Collects only primary-key fields, in field order, whether or not they have a name.
     */
    private void appendValuesAndTypesOfPK(List<TxcField> fields, List<Object> values, List<Integer> types, TxcTableMeta meta) {
        for (TxcField field : fields) {
            if (!field.isKey(meta.getPkName())) {
                continue;
            }
            values.add(field.getValue());
            types.add(field.getType());
        }
    }
    
    /**
     * Collects only sharding columns; isShardingColumn is false for an unsharded table, so the
     * lists stay empty there.
     */
    private void appendValuesAndTypesOfSharding(List<TxcField> fields, List<Object> values, List<Integer> types, TxcTableMeta meta) {
        for (TxcField field : fields) {
            if(!isShardingColumn(meta, field.getName())) {
            	continue;
            }
            
            values.add(field.getValue());
            types.add(field.getType());
        }
    }
    
    /**
     * Collects every field that is not a key, including fields with a null name.
     */
    private void appendValuesAndTypesExcludingPK(List<TxcField> fields, List<Object> values, List<Integer> types, TxcTableMeta meta) {
        for (TxcField field : fields) {
            if (field.isKey(meta.getPkName())) {
                continue;
            }
            values.add(field.getValue());
            types.add(field.getType());
        }
    }

    /**
     * JDBC parameter indexes start at 1, hence index + 1. columnTypes must be at least as long as
     * values.
     */
    private void setParameterValues(PreparedStatement preparedStatement, List<Object> values, List<Integer> columnTypes) throws SQLException {
        for(int index = 0; index < values.size(); index++) {
            setParameterValue(preparedStatement, index + 1, columnTypes.get(index), values.get(index));
        }
    }


	/**
	 * Null binds setNull with the column's SQL type. DATE, TIME and TIMESTAMP are converted from
	 * text or epoch milliseconds. Types.OTHER goes straight to setObject, and everything else is
	 * left to Spring's StatementCreatorUtils.
	 */
	public static void setParameterValue(PreparedStatement preparedStatement, int index, int type, Object value)
			throws SQLException {
	    logger.info("setParameterValue index:" + index + ",type:" + type + ",value:" + value);
		if (value == null) {
			preparedStatement.setNull(index, type);
		} else {
		    // A new formatter is made on each call because SimpleDateFormat keeps mutable state
		    // and is not thread-safe.
		    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		    //解决date类型值的设置
		    if(type == Types.DATE || type == Types.TIME || type == Types.TIMESTAMP){
                try {
                	if(type == Types.TIMESTAMP) {
                		Timestamp timestamp = null;
                		// A blank value binds a null timestamp rather than failing.
                		if(null == value || !StringUtils.isNotBlank(value.toString())) {
                			timestamp = null;
                		} else {
                    		String strValue = value.toString().trim();
                    		// Digit-only text is read as epoch milliseconds; isNumeric rejects a
                    		// sign or a dot, so negative or fractional text goes to pattern
                    		// parsing.
                    		if (StringUtils.isNumeric(strValue)) {
                    			timestamp = new Timestamp(Long.parseLong(strValue));
                    		} else {
                    			// The ISO 'T' separator becomes a space so the space-separated
                    			// pattern matches. A dot then switches to the pattern with
                    			// milliseconds. Text matching neither pattern throws
                    			// ParseException, which becomes a RuntimeException.
                    			if(strValue.contains("T")) {
                    				strValue = strValue.replace("T", " ");
                    			}
                    			
                    			if(strValue.contains(".")) {
                    				simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                    			}
                    			java.util.Date date = simpleDateFormat.parse(strValue);
                    			timestamp =  new Timestamp(date.getTime());
                    		}
                    	}
                		preparedStatement.setTimestamp(index, timestamp);
                    } else if(type == Types.TIME) {
                    	// TIME takes epoch millis here. Non-numeric text falls to the outer
                    	// catch.
                    	preparedStatement.setTime(index, value == null ? null : new Time(Long.parseLong(value.toString())));
                    } else {
                    	// DATE first tries epoch milliseconds, then fastjson's java.sql.Date
                    	// parsing. If both fail, the first NumberFormatException is rethrown and
                    	// lands in the outer catch for one last pattern parse.
                    	try {
                    		preparedStatement.setDate(index, value == null ? null : new java.sql.Date(Long.parseLong(value.toString())));
                    	} catch (NumberFormatException e) {
                    		// fall back to fastjson parsing
                    		try {
                    			java.sql.Date date = JSON.parseObject(value.toString(), java.sql.Date.class);
                    			preparedStatement.setDate(index, date);
                    		} catch (Throwable tx) {
                    			logger.info("Unknown Date: " +  type + " " + value);
                    			throw e;
                    		}
						}
                    }
                }catch (NumberFormatException e) {
                    // Last fallback for TIME and DATE: parse with "yyyy-MM-dd HH:mm:ss", or a TIME
                    // without a date as "HH:mm:ss"; a TIME keeps its time of day. A mismatch
                    // surfaces as a RuntimeException.
                    try {
                        if (type == Types.TIME) {
                            String text = value.toString().trim();
                            preparedStatement.setTime(index, text.indexOf('-') < 0 ? Time.valueOf(text)
                                : new Time(simpleDateFormat.parse(text).getTime()));
                            return;
                        }
                        java.util.Date date = simpleDateFormat.parse(value.toString());
                        preparedStatement.setDate(index, new java.sql.Date(date.getTime()));
                    } catch (ParseException e1) {
                        throw new RuntimeException(e1);
                    }
                } catch (ParseException e1) {
                    throw new RuntimeException(e1);
                }
            } else if(type == Types.OTHER){
                // Types.OTHER values are handed to the driver unchanged, with no conversion.
                preparedStatement.setObject(index,value);
            } else{
                StatementCreatorUtils.setParameterValue(preparedStatement, index, type, value);
            }
		}
	}


	/**
	 * True only for a sharded table whose key list contains the name, either as given or
	 * upper-cased. A null or empty name is not a sharding column.
	 */
	private boolean isShardingColumn(TxcTableMeta txcTableMeta, String columnName) {

		if (txcTableMeta.isSharding()) {
            List<String> shardingKeys = txcTableMeta.getShardingKeys();
            
            if(null != shardingKeys && shardingKeys.size() > 0 && StringUtils.isNotEmpty(columnName)) {
                String name = columnName;                
                // A name wrapped in backticks at both ends loses every backtick before the lookup,
                // so `region` matches a sharding key listed as region.
                if(columnName.charAt(0) == '`' && columnName.charAt(columnName.length()-1) == '`') {
                	name = name.replace("`", "");
                }
                
                if(shardingKeys.contains(name) || shardingKeys.contains(name.toUpperCase())){
                    return true;
                }
            }
            
            return false;
        }

        return false;
	}
}
