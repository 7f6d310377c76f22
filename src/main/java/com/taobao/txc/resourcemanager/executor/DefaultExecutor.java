package com.taobao.txc.resourcemanager.executor;

import com.taobao.txc.parser.visitor.api.ITxcVisitor;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcConnection;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcStatement;
import com.taobao.txc.resourcemanager.jdbc.executor.api.ISqlExecutor;

import java.sql.SQLException;

/**
 * Holds the connection, statement, JDBC call and visitor of one statement run. By default it just
 * runs the call on the target statement.
 */
public abstract class DefaultExecutor<T> {
    private final ITxcConnection txcConn;
    private final ITxcStatement txcSt;
    private final ISqlExecutor<T> sqlExecutor;
    private final ITxcVisitor sqlVisitor;

    /**
     * Tables matching this pattern (system property txc.skip.table.pattern) are written without
     * images; null keeps only the sequence tables out.
     */
    protected String skipTablePattern = System.getProperty("txc.skip.table.pattern");

    /**
     * Keeps the four references as given; nothing here checks or copies them.
     */
    public DefaultExecutor(ITxcConnection conn, ITxcStatement st, ISqlExecutor<T> sqlExecutor, ITxcVisitor sqlVisitor)
            throws SQLException {
        this.txcConn = conn;
        this.txcSt = st;
        this.sqlExecutor = sqlExecutor;
        this.sqlVisitor = sqlVisitor;
    }

    public ITxcVisitor getSqlVisitor() {
        return sqlVisitor;
    }

    public ITxcConnection getTxcConn() {
        return txcConn;
    }

    public ITxcStatement getTxcSt() {
        return txcSt;
    }

    public ISqlExecutor<T> getSqlExecutor() {
        return sqlExecutor;
    }

    /**
     * The plain path: no images, locks or undo entry, just the JDBC call on the unwrapped
     * statement. Subclasses such as AtExecutorRC override it to add that work.
     */
    public T execute(Object... args) throws SQLException {
        return sqlExecutor.execute(txcSt.getTargetStatement(), args);
    }
}
