package com.taobao.txc.parser.struct;

import java.util.ArrayList;
import java.util.List;

/**
 * One primary or unique index of a table; columns hold the column names in index order, in the
 * form of TxcColumnMeta.getColumnName().
 */
public class TxcIndexMeta {

    public String indexName;
    public boolean primary;
    public List<String> columns = new ArrayList<String>();

    @Override
    public String toString() {
        // Example: an index named PRIMARY on column id prints PRIMARY(PRIMARY)[id].
        return String.format("%s%s%s", indexName, primary ? "(PRIMARY)" : "", columns);
    }
}
