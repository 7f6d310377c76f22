/*
 * Builds TxcTableMeta objects from JDBC DatabaseMetaData and keeps them in a static two-level map:
 * data source first, then upper-case table name. getTableMeta strips back-quotes from the parsed
 * table name and reads a cached entry when there is one. On a miss, load resolves the catalog and
 * table case-insensitively. It then reads the columns, the primary key and the unique indexes into
 * one metadata object. Names that the MySQL keyword table reports are stored back-quoted, which is
 * the form the SQL builders later use.
 */
package com.taobao.txc.parser.visitor.cache;

import com.alibaba.txc.parser.recognizer.mysql.lexer.MySQLKeywords;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.parser.struct.TxcColumnMeta;
import com.taobao.txc.parser.struct.TxcIndexMeta;
import com.taobao.txc.parser.struct.TxcTableMeta;
import com.taobao.txc.parser.visitor.api.ITxcVisitor;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcConnection;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcDataSource;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Table metadata read from the connection's DatabaseMetaData, cached per data source and table.
 * The table may be named as the parser gives it: upper case, back-quoted, or qualified (DB.T); the
 * real schema and table are found regardless of case.
 */
public class TxcMetaCache {
    private static final LoggerWrap logger = LoggerInit.logger;

    /**
     * Outer key is the ITxcDataSource, or the JDBC URL when the connection has none; inner key is
     * the upper-cased, unquoted table name.
     */
    private static final ConcurrentMap<Object, ConcurrentMap<String, TxcTableMeta>> CACHE =
        new ConcurrentHashMap<Object, ConcurrentMap<String, TxcTableMeta>>();

    public static TxcTableMeta getTableMeta(ITxcVisitor visitor, ITxcConnection conn) throws SQLException {
        String name = visitor.getSQLExplain().getTableName().replace("`", "");
        ITxcDataSource ds = conn.getTxcDataSource();
        // Connections of one data source share cached metadata; a bare connection falls back to
        // sharing by URL.
        Object dsKey = ds != null ? ds : conn.getTargetConnection().getMetaData().getURL();
        ConcurrentMap<String, TxcTableMeta> tables = CACHE.get(dsKey);
        if (tables == null) {
            // putIfAbsent followed by get means concurrent callers all end up with the same inner
            // map.
            CACHE.putIfAbsent(dsKey, new ConcurrentHashMap<String, TxcTableMeta>());
            tables = CACHE.get(dsKey);
        }
        // Upper-casing makes t, T and `t` hit the same entry; DB.T and T remain separate keys.
        String key = name.toUpperCase();
        TxcTableMeta meta = tables.get(key);
        if (meta == null) {
            // Two threads that miss at the same time both load, and the later put replaces the
            // earlier entry.
            meta = load(conn.getTargetConnection(), name);
            // The sharding flag comes from the data source, not from the database, and a bare
            // connection counts as not sharded.
            meta.sharding = ds != null && ds.isSharding();
            tables.put(key, meta);
        }
        return meta;
    }

    private static TxcTableMeta load(Connection conn, String name) throws SQLException {
        int dot = name.lastIndexOf('.');
        DatabaseMetaData md = conn.getMetaData();
        // An unqualified name uses the connection's current catalog; for DB.T, the catalog is
        // matched against the available catalogs. A qualifier that matches none gives a null
        // catalog.
        String catalog = dot < 0 ? conn.getCatalog() : match(md.getCatalogs(), "TABLE_CAT", name.substring(0, dot));
        // The "%" pattern lists all tables so the name can be matched in any case, for example
        // when orders is found for ORDERS.
        String table = match(md.getTables(catalog, null, "%", null), "TABLE_NAME", name.substring(dot + 1));
        if (table == null) {
            throw new SQLException("table not found: " + name);
        }

        TxcTableMeta meta = new TxcTableMeta();
        // The table name is quoted when it is a keyword, while alias is the bare upper-cased name
        // as written.
        meta.tableName = quote(table);
        meta.schemaName = catalog;
        meta.alias = name.substring(dot + 1).toUpperCase();

        // The table name acts as a JDBC pattern here, so "_" or "%" in it can match other tables.
        ResultSet rs = md.getColumns(catalog, null, table, "%");
        try {
            while (rs.next()) {
                // Rows whose table name is not an exact match are dropped.
                if (!table.equals(rs.getString("TABLE_NAME"))) {
                    continue;
                }
                TxcColumnMeta column = new TxcColumnMeta();
                String columnName = rs.getString("COLUMN_NAME");
                column.columnName = quote(columnName);
                column.dataType = rs.getInt("DATA_TYPE");
                column.typeName = rs.getString("TYPE_NAME");
                column.isAutoincrement = rs.getString("IS_AUTOINCREMENT");
                // The map key is the raw lower-case name, which is the form
                // TxcTableMeta.getColumnMeta looks up after stripping back-quotes.
                meta.allColumns.put(columnName.toLowerCase(), column);
            }
        } finally {
            rs.close();
        }

        rs = md.getPrimaryKeys(catalog, null, table);
        try {
            while (rs.next()) {
                // Without a constraint name the key is grouped under "PRIMARY"; all key columns go
                // into that one index.
                addIndexColumn(meta, rs.getString("PK_NAME") == null ? "PRIMARY" : rs.getString("PK_NAME"), true,
                    rs.getString("COLUMN_NAME"));
            }
        } finally {
            rs.close();
        }

        // Requests unique indexes only; the non-unique check below still filters each row.
        rs = md.getIndexInfo(catalog, null, table, true, false);
        try {
            while (rs.next()) {
                String indexName = rs.getString("INDEX_NAME");
                String columnName = rs.getString("COLUMN_NAME");
                // Skips statistic rows without names and any index already recorded as primary,
                // since the primary key is also reported as a unique index.
                if (indexName == null || columnName == null || rs.getBoolean("NON_UNIQUE")
                    || (meta.allIndexes.containsKey(indexName) && meta.allIndexes.get(indexName).primary)) {
                    continue;
                }
                addIndexColumn(meta, indexName, false, columnName);
            }
        } finally {
            rs.close();
        }

        if (logger.isDebugEnabled()) {
            logger.debug("table meta loaded: " + meta);
        }
        return meta;
    }

    /**
     * Creates the index on first sight and appends columns in the order the result set delivers
     * them.
     */
    private static void addIndexColumn(TxcTableMeta meta, String indexName, boolean primary, String columnName) {
        TxcIndexMeta index = meta.allIndexes.get(indexName);
        if (index == null) {
            index = new TxcIndexMeta();
            index.indexName = indexName;
            index.primary = primary;
            meta.allIndexes.put(indexName, index);
        }
        index.columns.add(quote(columnName));
    }

    /**
     * The value of the column that equals the wanted name, exactly or else ignoring case.
     */
    private static String match(ResultSet rs, String column, String wanted) throws SQLException {
        String found = null;
        try {
            while (rs.next()) {
                String value = rs.getString(column);
                if (wanted.equals(value)) {
                    return value;
                }
                // An exact match returns at once; otherwise the first case-insensitive match is
                // kept. Both null and unmatched give null.
                if (found == null && wanted.equalsIgnoreCase(value)) {
                    found = value;
                }
            }
        } finally {
            rs.close();
        }
        return found;
    }

    /**
     * Example: if the keyword table holds ORDER, the column order is stored as `order`.
     */
    private static String quote(String name) {
        return MySQLKeywords.DEFAULT_KEYWORDS.isKeyword(name.toUpperCase()) ? "`" + name + "`" : name;
    }
}
