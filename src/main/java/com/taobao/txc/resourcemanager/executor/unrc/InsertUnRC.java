/*
 * Insert executor that adds nothing to AtExecutorUnRC: its constructor passes every argument to
 * the parent, so inserts get the parent's skip check, captures and undo record unchanged.
 */
package com.taobao.txc.resourcemanager.executor.unrc;

import com.taobao.txc.parser.visitor.api.ITxcVisitor;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcConnection;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcStatement;
import com.taobao.txc.resourcemanager.jdbc.executor.api.ISqlExecutor;

import java.sql.SQLException;

public class InsertUnRC<T> extends AtExecutorUnRC<T> {

    public InsertUnRC(ITxcConnection conn, ITxcStatement st, ISqlExecutor<T> sqlExecutor, ITxcVisitor sqlVisitor)
            throws SQLException {
        super(conn, st, sqlExecutor, sqlVisitor);
    }
}
