/*
 * Read-committed executor for updates that adds nothing of its own to AtExecutorRC; its
 * constructor only passes the connection, statement, SQL executor and visitor up.
 */
package com.taobao.txc.resourcemanager.executor.rc;

import com.taobao.txc.parser.visitor.api.ITxcVisitor;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcConnection;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcStatement;
import com.taobao.txc.resourcemanager.jdbc.executor.api.ISqlExecutor;

import java.sql.SQLException;

public class UpdateRC<T> extends AtExecutorRC<T> {
    public UpdateRC(ITxcConnection conn, ITxcStatement st, ISqlExecutor<T> sqlExecutor,
                    ITxcVisitor sqlVisitor) throws SQLException {
        super(conn, st, sqlExecutor, sqlVisitor);
    }
}
