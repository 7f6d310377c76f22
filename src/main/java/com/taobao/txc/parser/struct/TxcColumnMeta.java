package com.taobao.txc.parser.struct;

import com.alibaba.fastjson.annotation.JSONField;

import java.sql.Types;

/**
 * One column of a table as the JDBC metadata reports it. A column whose name is a MySQL keyword
 * keeps its name back-quoted, e.g. `order`.
 */
public class TxcColumnMeta {

    public String columnName;
    /**
     * Holds a java.sql.Types code, as isCommonType compares it with those constants.
     */
    public int dataType;
    public String typeName;
    public String isAutoincrement;

    public String getColumnName() {
        return columnName;
    }

    public int getDataType() {
        return dataType;
    }

    public String getIsAutoincrement() {
        return isAutoincrement;
    }

    /**
     * True for scalar types whose values can be written as SQL literals; false for LOBs, binary
     * and structured types.
     */
    @JSONField(serialize = false)
    public boolean isCommonType() {
        // Not serialized because it is derived from dataType. Any code not listed, including
        // vendor-specific ones, counts as common.
        switch (dataType) {
            case Types.BLOB:
            case Types.CLOB:
            case Types.NCLOB:
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.ARRAY:
            case Types.STRUCT:
            case Types.REF:
            case Types.DATALINK:
            case Types.JAVA_OBJECT:
            case Types.SQLXML:
                return false;
            default:
                return true;
        }
    }

    @Override
    public String toString() {
        return String.format("[%s,%d,%s,%s]", columnName, dataType, typeName, isAutoincrement);
    }
}
