package com.taobao.txc.parser.struct;

import com.alibaba.fastjson.annotation.JSONField;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcConnection;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Row image of one table. linesList is the working list and line the array that is serialized;
 * TxcRuntimeContext.encode and decode copy between them. The table metadata travels with the image
 * so a rollback can rebuild its SQL.
 */
public class TxcTable {

    /**
     * linesList is not serialized, so this array matches it only after the copy in encode or
     * decode.
     */
    public TxcLine[] line;

    @JSONField(serialize = false)
    private List<TxcLine> linesList = new ArrayList<TxcLine>();

    private TxcTableMeta tableMeta;
    private String tableName;
    private String alias;
    private String schemaName;

    public TxcTable() {
    }

    @JSONField(serialize = false)
    public List<TxcLine> getLinesList() {
        return linesList;
    }

    public int linesNum() {
        return linesList.size();
    }

    public void addLine(TxcLine line) {
        linesList.add(line);
    }

    public TxcTableMeta getTableMeta() {
        return tableMeta;
    }

    public void setTableMeta(TxcTableMeta tableMeta) {
        this.tableMeta = tableMeta;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    /**
     * Runs the select on the connection's target connection and adds one line per row. Columns are
     * named and typed by the table metadata when it knows them, else by the result set.
     */
    public void addLines(ITxcConnection conn, String selectSql) throws SQLException {
        Statement st = conn.getTargetConnection().createStatement();
        try {
            ResultSet rs = st.executeQuery(selectSql);
            ResultSetMetaData rsmd = rs.getMetaData();
            while (rs.next()) {
                TxcLine row = new TxcLine();
                row.setTableMeta(tableMeta);
                // Result set columns are 1-based.
                for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                    // The lookup uses the column label, so an aliased select column only gets its
                    // metadata name and type when the alias matches a column name.
                    TxcColumnMeta column = tableMeta == null ? null : tableMeta.getColumnMeta(rsmd.getColumnLabel(i));
                    TxcField field = new TxcField();
                    field.setName(column == null ? rsmd.getColumnLabel(i) : column.getColumnName());
                    field.setType(column == null ? rsmd.getColumnType(i) : column.getDataType());
                    // Values keep the driver's Java type, and SQL NULL becomes Java null.
                    field.setValue(rs.getObject(i));
                    row.addFields(field);
                }
                addLine(row);
            }
            // If an exception skips this line, st.close in finally still closes rs, because
            // closing a JDBC statement closes its result set.
            rs.close();
        } finally {
            st.close();
        }
    }

    /**
     * The primary key field of each line, in line order; lines without it are skipped.
     */
    public List<TxcField> pkRows() {
        List<TxcField> pks = new ArrayList<TxcField>();
        // Without metadata or a primary index the result is an empty list, not null.
        String pkName = tableMeta == null ? null : tableMeta.getPkName();
        if (pkName == null) {
            return pks;
        }
        for (TxcLine row : linesList) {
            for (TxcField field : row.getFieldsList()) {
                if (field.isKey(pkName)) {
                    pks.add(field);
                    // Only the first matching field of a line counts.
                    break;
                }
            }
        }
        return pks;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(tableName).append(':');
        for (TxcLine row : linesList) {
            sb.append('{').append(row).append('}');
        }
        return sb.toString();
    }
}
