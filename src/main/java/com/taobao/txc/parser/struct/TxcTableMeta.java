package com.taobao.txc.parser.struct;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Metadata of one table: its columns (keyed by lower-case name without back-quotes) and its primary
 * and unique indexes. The key maps are built on each call, so callers may change them freely.
 */
public class TxcTableMeta {

    public String tableName;
    public String schemaName;
    public String alias;
    public boolean sharding;
    public List<String> shardingKeys;
    /**
     * Keys are lower-case names without back-quotes, while the values keep the name as it is used
     * in SQL, back-quoted when reserved. Insertion order is the order in which the columns were
     * loaded.
     */
    public Map<String, TxcColumnMeta> allColumns = new LinkedHashMap<String, TxcColumnMeta>();
    /**
     * Keyed by index name. Insertion order decides which primary index getPkName sees first.
     */
    public Map<String, TxcIndexMeta> allIndexes = new LinkedHashMap<String, TxcIndexMeta>();

    public String getTableName() {
        return tableName;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getAlias() {
        return alias;
    }

    public boolean isSharding() {
        return sharding;
    }

    public List<String> getShardingKeys() {
        return shardingKeys;
    }

    public Map<String, TxcColumnMeta> getAllColumns() {
        return allColumns;
    }

    public Map<String, TxcIndexMeta> getAllIndexes() {
        return allIndexes;
    }

    /**
     * Looks a column up by name in any case, back-quoted or not.
     */
    public TxcColumnMeta getColumnMeta(String name) {
        if (name == null) {
            return null;
        }
        // Example: `Order` and ORDER both resolve to the key order.
        return allColumns.get(name.replace("`", "").toLowerCase());
    }

    @JSONField(serialize = false)
    public TxcColumnMeta getPrimaryKeyColumn() {
        String pkName = getPkName();
        return pkName == null ? null : getColumnMeta(pkName);
    }

    /**
     * The first column of the primary key; business tables need a single-column key.
     */
    @JSONField(serialize = false)
    public String getPkName() {
        // Only the first column is returned, so the other columns of a composite key are ignored
        // here.
        for (TxcIndexMeta index : allIndexes.values()) {
            if (index.primary && !index.columns.isEmpty()) {
                return index.columns.get(0);
            }
        }
        return null;
    }

    @JSONField(serialize = false)
    public TxcColumnMeta getAutoIncreaseColumn() {
        for (TxcColumnMeta column : allColumns.values()) {
            // Matches the JDBC IS_AUTOINCREMENT value YES in any case, and the first such column
            // in load order wins.
            if ("YES".equalsIgnoreCase(column.getIsAutoincrement())) {
                return column;
            }
        }
        return null;
    }

    /**
     * Primary key columns keyed by upper-case column name; a new map on each call.
     */
    @JSONField(serialize = false)
    public Map<String, TxcColumnMeta> getPrimaryKeyMap() {
        Map<String, TxcColumnMeta> map = new LinkedHashMap<String, TxcColumnMeta>();
        for (TxcIndexMeta index : allIndexes.values()) {
            if (index.primary) {
                // Unlike getPkName, a composite primary key puts all of its columns here.
                putColumns(map, index);
            }
        }
        return map;
    }

    /**
     * Columns of all unique (non-primary) indexes keyed by upper-case column name.
     */
    @JSONField(serialize = false)
    public Map<String, TxcColumnMeta> getUnionKeyMap() {
        Map<String, TxcColumnMeta> map = new LinkedHashMap<String, TxcColumnMeta>();
        for (TxcIndexMeta index : allIndexes.values()) {
            if (!index.primary) {
                putColumns(map, index);
            }
        }
        return map;
    }

    /**
     * Unique (non-primary) indexes by index name, each with its columns keyed by upper-case name.
     */
    @JSONField(serialize = false)
    public Map<String, Map<String, TxcColumnMeta>> getUnionKeyGroupMap() {
        Map<String, Map<String, TxcColumnMeta>> groups = new LinkedHashMap<String, Map<String, TxcColumnMeta>>();
        for (TxcIndexMeta index : allIndexes.values()) {
            if (!index.primary) {
                Map<String, TxcColumnMeta> map = new LinkedHashMap<String, TxcColumnMeta>();
                putColumns(map, index);
                groups.put(index.indexName, map);
            }
        }
        return groups;
    }

    /**
     * True when the names (upper case, unquoted) include the primary key.
     */
    public boolean isContainsPriKey(List<String> cols) {
        String pkName = getPkName();
        return pkName != null && containsName(cols, pkName);
    }

    /**
     * True when the names include every column of at least one unique index.
     */
    public boolean isContainsUnionKey(List<String> cols) {
        for (Map<String, TxcColumnMeta> group : getUnionKeyGroupMap().values()) {
            // An index with no resolvable columns starts as false, so it never counts as covered.
            boolean all = !group.isEmpty();
            for (TxcColumnMeta column : group.values()) {
                // Names are compared ignoring case and back-quotes.
                all = all && containsName(cols, column.getColumnName());
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    private static boolean containsName(List<String> cols, String columnName) {
        String name = columnName.replace("`", "");
        for (String col : cols) {
            // Null entries in cols are skipped.
            if (col != null && name.equalsIgnoreCase(col.replace("`", ""))) {
                return true;
            }
        }
        return false;
    }

    private void putColumns(Map<String, TxcColumnMeta> map, TxcIndexMeta index) {
        for (String col : index.columns) {
            // Index columns that are missing from allColumns are left out of the map.
            TxcColumnMeta column = getColumnMeta(col);
            if (column != null) {
                // Keys are upper case, so a column shared by two indexes appears once, and the
                // later index overwrites the entry.
                map.put(column.getColumnName().toUpperCase(), column);
            }
        }
    }

    @Override
    public String toString() {
        return String.format("%s columns:%s indexes:%s", tableName, allColumns.values(), allIndexes.values());
    }
}
