/*
 * Supplies the shared machinery of the statement visitors. SQL is rendered into the appendable
 * buffer, and bound values are read back from the statement. Row images are read by running a
 * select on the statement's connection, with each image stamped with the table metadata. The
 * metadata is loaded through TxcMetaCache on first use and then kept for the life of the visitor.
 * That load requires a statement, either set through setTxcStatement or taken from the first
 * executeFront or executeRear call. Subclasses supply getSQLExplain, and the select, where and
 * order helpers all build on it.
 */
package com.taobao.txc.parser.visitor;

import com.alibaba.txc.parser.visitor.MySQLOutputASTVisitor;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.parser.struct.TxcColumnMeta;
import com.taobao.txc.parser.struct.TxcField;
import com.taobao.txc.parser.struct.TxcTable;
import com.taobao.txc.parser.struct.TxcTableMeta;
import com.taobao.txc.parser.visitor.api.ITxcSQLExplain;
import com.taobao.txc.parser.visitor.api.ITxcVisitor;
import com.taobao.txc.parser.visitor.cache.TxcMetaCache;
import com.taobao.txc.parser.visitor.cobar.TxcObjectWapper;
import com.taobao.txc.resourcemanager.RmRpcClient;
import com.taobao.txc.resourcemanager.jdbc.TxcDbType;
import com.taobao.txc.resourcemanager.jdbc.TxcPreparedStatement;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcStatement;

import java.sql.SQLException;
import java.util.List;

/**
 * Base of the statement visitors: renders SQL through the output visitor into appendable, holds
 * the statement and its parameters, and reads row images through the statement's connection.
 * Both images start as empty tables.
 */
public abstract class BaseVisitor extends MySQLOutputASTVisitor implements ITxcVisitor {
    private static final LoggerWrap logger = LoggerInit.logger;

    /**
     * Set by setTxcStatement, or by the first execute call if still unset; getTableMeta and
     * getDbType read through it.
     */
    private ITxcStatement txcStatement;
    /**
     * Loaded once by getTableMeta and reused afterwards, even if a later statement is set.
     */
    private TxcTableMeta tableMeta;
    /**
     * Only replaced through setFrontImage; executeFront returns a new table and does not store it
     * here.
     */
    private TxcTable frontImage = new TxcTable();
    private TxcTable rearImage = new TxcTable();
    private String rollbackRule;

    protected BaseVisitor() {
        // The output visitor needs an appendable from the start; getNullSqlAppenderBuilder later
        // swaps in a fresh one.
        super(new StringBuilder());
    }

    /**
     * Gives appendable a new, empty buffer and returns it; rendering through accept(this) then
     * writes into it.
     */
    protected StringBuilder getNullSqlAppenderBuilder() {
        // The old buffer is replaced, not cleared, so a builder returned earlier keeps its text.
        appendable = new StringBuilder();
        return appendable;
    }

    @Override
    public abstract ITxcSQLExplain getSQLExplain() throws SQLException;

    @Override
    public void setTxcStatement(ITxcStatement stmt) throws SQLException {
        this.txcStatement = stmt;
    }

    /**
     * Bound value of the 1-based parameter in the 1-based row; null for a plain statement.
     */
    @Override
    public Object getParameterValue(int parameterIndex, int paraRow) throws SQLException {
        if (txcStatement instanceof TxcPreparedStatement) {
            return ((TxcPreparedStatement) txcStatement).getParameterValue(parameterIndex, paraRow);
        }
        return null;
    }

    /**
     * 1 for a prepared statement (one row of bound values), 0 when the values are literals.
     */
    @Override
    public int getParaRow() throws SQLException {
        // getParameterValue only reads bound values in row 1, so a count of 1 is enough for
        // prepared statements.
        return txcStatement instanceof TxcPreparedStatement ? 1 : 0;
    }

    /**
     * Number of ? markers in the SQL, outside quotes and comments.
     */
    @Override
    public int getParaCount() throws SQLException {
        String sql = getSQLExplain().getInputSql();
        int count = 0;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (c == '\'' || c == '"' || c == '`') {
                // Scans to the matching closing quote character; the for loop's own i++ then steps
                // past that closing quote.
                for (i++; i < sql.length() && sql.charAt(i) != c; i++) {
                    // Inside single or double quotes a backslash skips the next character, so in
                    // 'a\'?' the escaped quote does not end the string; backticks have no escape.
                    i += sql.charAt(i) == '\\' && c != '`' ? 1 : 0;
                }
            } else if (c == '/' && sql.startsWith("/*", i)) {
                // For an unclosed comment, end is -1 and the scan stops at the end of the SQL.
                int end = sql.indexOf("*/", i + 2);
                i = end < 0 ? sql.length() : end + 1;
            } else if (c == '?') {
                count++;
            }
        }
        return count;
    }

    @Override
    public TxcTable executeFront(ITxcStatement stmt, String selectSql) throws SQLException {
        return execute(stmt, selectSql, "front");
    }

    @Override
    public TxcTable executeRear(ITxcStatement stmt, String selectSql) throws SQLException {
        return execute(stmt, selectSql, "rear");
    }

    /**
     * kind only labels the debug log; front and rear images are read the same way.
     */
    private TxcTable execute(ITxcStatement stmt, String selectSql, String kind) throws SQLException {
        if (txcStatement == null) {
            // Adopting the first statement here lets getTableMeta below find a connection when
            // setTxcStatement was never called.
            txcStatement = stmt;
        }
        long start = System.currentTimeMillis();
        // Built before the query so every line gets the table metadata, which drives column naming
        // in addLines.
        TxcTable table = newTxcTable();
        table.addLines(stmt.getTxcConnection(), selectSql);
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("%s image [%s] %d lines, %d ms", kind, selectSql, table.linesNum(),
                System.currentTimeMillis() - start));
        }
        return table;
    }

    @Override
    public TxcTable getFrontImage() throws SQLException {
        return frontImage;
    }

    @Override
    public void setFrontImage(TxcTable frontImage) throws SQLException {
        this.frontImage = frontImage;
    }

    @Override
    public TxcTable getRearImage() throws SQLException {
        return rearImage;
    }

    @Override
    public void setRearImage(TxcTable rearImage) throws SQLException {
        this.rearImage = rearImage;
    }

    @Override
    public String getSelectSql() throws SQLException {
        return getSelectSql(false);
    }

    /**
     * SELECT of all columns, or of the primary key alone when listPK, from the statement's table.
     */
    @Override
    public String getSelectSql(boolean listPK) throws SQLException {
        // Example: for columns id, name and `order` on table t, the result is "SELECT id, name,
        // `order` FROM t", with names as stored in the metadata.
        TxcTableMeta meta = getTableMeta();
        StringBuilder sb = new StringBuilder("SELECT ");
        if (listPK) {
            // Only the first primary key column is used, as returned by getPkName.
            sb.append(meta.getPkName());
        } else {
            boolean first = true;
            for (TxcColumnMeta column : meta.getAllColumns().values()) {
                sb.append(first ? "" : ", ").append(column.getColumnName());
                first = false;
            }
        }
        sb.append(" FROM ").append(getQuotedTableName());
        return sb.toString();
    }

    /**
     * The statement's table name, back-quoted when it is in RmRpcClient.tableKeywords, so a
     * reserved-word name stays valid SQL.
     */
    protected String getQuotedTableName() throws SQLException {
        // A null keyword set means no name is quoted; the check is on the upper-cased name, so
        // table group renders as `group` when the set holds GROUP.
        String tableName = getSQLExplain().getTableName();
        if (RmRpcClient.tableKeywords != null && RmRpcClient.tableKeywords.contains(tableName.toUpperCase())) {
            return "`" + tableName + "`";
        }
        return tableName;
    }

    /**
     * " WHERE pk IN (..)" over the primary key values of the table's lines, values as literals;
     * " WHERE 1=0" for a table without lines.
     */
    @Override
    public String getWhereCondition(TxcTable txcTable) throws SQLException {
        // The result is empty both for a table without lines and for metadata without a primary
        // key.
        List<TxcField> pks = txcTable.pkRows();
        if (pks.isEmpty()) {
            // 1=0 matches nothing, so a select built on it returns no rows instead of failing on
            // an empty IN list.
            return " WHERE 1=0";
        }
        StringBuilder sb = new StringBuilder(" WHERE ");
        sb.append(getTableMeta().getPkName()).append(" IN (");
        for (int i = 0; i < pks.size(); i++) {
            sb.append(i == 0 ? "" : ", ");
            // Values are rendered as literals; for example, key values 3 and 'a' give " WHERE id
            // IN (3, 'a')".
            TxcObjectWapper.appendParamMarkerObject(pks.get(i).getValue(), sb);
        }
        return sb.append(')').toString();
    }

    @Override
    public String getRollbackRule() throws SQLException {
        return rollbackRule;
    }

    protected void setRollbackRule(String rollbackRule) {
        this.rollbackRule = rollbackRule;
    }

    protected TxcTableMeta getTableMeta() throws SQLException {
        if (tableMeta == null) {
            // Without a statement there is no connection to read metadata from.
            if (txcStatement == null) {
                throw new SQLException("no statement set for " + getSQLExplain().getInputSql());
            }
            tableMeta = TxcMetaCache.getTableMeta(this, txcStatement.getTxcConnection());
        }
        return tableMeta;
    }

    /**
     * Each image carries the metadata so it can later be turned back into SQL without a new
     * lookup.
     */
    protected TxcTable newTxcTable() throws SQLException {
        TxcTableMeta meta = getTableMeta();
        TxcTable table = new TxcTable();
        table.setTableMeta(meta);
        table.setTableName(meta.getTableName());
        table.setAlias(meta.getAlias());
        table.setSchemaName(meta.getSchemaName());
        return table;
    }

    protected TxcDbType getDbType() {
        try {
            // With no statement set yet, MYSQL is assumed.
            return txcStatement == null ? TxcDbType.MYSQL : txcStatement.getTxcConnection().getDsType();
        } catch (SQLException e) {
            // Wrapped so the method can stay free of checked exceptions.
            throw TxcException.nestedException(e);
        }
    }

    /**
     * Orders the image rows by primary key.
     */
    protected String appendOrderCondition(String sql) throws SQLException {
        String pkName = getTableMeta().getPkName();
        // Example: "SELECT * FROM t WHERE id IN (2, 1)" becomes "... ORDER BY id"; without a
        // primary key the SQL is returned unchanged.
        return pkName == null ? sql : sql + " ORDER BY " + pkName;
    }
}
