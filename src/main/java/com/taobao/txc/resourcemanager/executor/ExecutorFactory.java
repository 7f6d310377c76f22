/*
 * Routes each call through a fixed order of checks: global-transaction state first, then whether
 * the SQL is a query without the read-committed hint, then RT mode for writes, and only after
 * those does it parse the SQL into a visitor. The visitor is bound to the wrapped statement before
 * an executor is chosen. The chosen executor shares this factory's ISqlExecutor, the connection,
 * the statement and that visitor for a single run. Each call builds a new visitor and executor, so
 * nothing is kept between calls beyond the ISqlExecutor given at construction.
 */
package com.taobao.txc.resourcemanager.executor;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.common.spring.CommonClient;
import com.taobao.txc.parser.hint.TxcHint;
import com.taobao.txc.parser.visitor.TxcVisitorFactory;
import com.taobao.txc.parser.visitor.api.ITxcVisitor;
import com.taobao.txc.resourcemanager.executor.rc.SelectRCWithTxcHint;
import com.taobao.txc.resourcemanager.executor.rc.UpdateRC;
import com.taobao.txc.resourcemanager.executor.rt.RtExecutor;
import com.taobao.txc.resourcemanager.executor.unrc.DeleteUnRC;
import com.taobao.txc.resourcemanager.executor.unrc.InsertDupKeyUnRC;
import com.taobao.txc.resourcemanager.executor.unrc.InsertUnRC;
import com.taobao.txc.resourcemanager.executor.unrc.UpdateUnRC;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcConnection;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcStatement;
import com.taobao.txc.resourcemanager.jdbc.executor.api.ISqlExecutor;

import java.sql.SQLException;

/**
 * Picks the executor for one JDBC call by mode and SQL type. Outside a global transaction, and for
 * queries without the read-committed hint, the call goes straight to the target statement. In RT
 * mode (system property txc.rt.mode=true) writes go to RtExecutor.
 */
public class ExecutorFactory<T> {
    private static final LoggerWrap logger = LoggerInit.logger;

    private final ISqlExecutor<T> sqlExecutor;

    public ExecutorFactory(ISqlExecutor<T> sqlExecutor) {
        this.sqlExecutor = sqlExecutor;
    }

    public T execute(ITxcConnection txcConn, ITxcStatement txcSt, String jdbcMethodName, Object... args)
            throws SQLException {
        String sql = txcSt.getTargetSql();
        // Checked first so that no SQL is parsed at all when there is no global transaction or the
        // client is not initialized.
        if (!TxcContext.inTxcEnv() || !CommonClient.isInited()) {
            return sqlExecutor.execute(txcSt.getTargetStatement(), args);
        }
        boolean readCommitted = TxcHint.isReadCommitted(sql);
        boolean query = TxcVisitorFactory.isQuerySql(sql);
        if (query && !readCommitted) {
            return sqlExecutor.execute(txcSt.getTargetStatement(), args);
        }
        // Only writes reach RtExecutor; a hinted query still takes the visitor path in RT mode.
        // Boolean.getBoolean is true only when the property equals "true", case ignored.
        if (!query && Boolean.getBoolean("txc.rt.mode")) {
            return new RtExecutor<T>(txcConn, txcSt, sqlExecutor).execute(args);
        }

        ITxcVisitor visitor = TxcVisitorFactory.getSqlVisitor(sql);
        // Bound before any executor uses the visitor, so the visitor works on this statement.
        visitor.setTxcStatement(txcSt);
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("%s %s [%s]", jdbcMethodName, visitor.getSQLExplain().getSqlType(), sql));
        }

        DefaultExecutor<T> executor;
        switch (visitor.getSQLExplain().getSqlType()) {
            case UPDATE:
                // Only UPDATE honours the hint; DELETE and both INSERT forms take their
                // read-uncommitted executors whether or not it is present.
                executor = readCommitted ? new UpdateRC<T>(txcConn, txcSt, sqlExecutor, visitor)
                        : new UpdateUnRC<T>(txcConn, txcSt, sqlExecutor, visitor);
                break;
            case DELETE:
                executor = new DeleteUnRC<T>(txcConn, txcSt, sqlExecutor, visitor);
                break;
            case INSERT:
                executor = new InsertUnRC<T>(txcConn, txcSt, sqlExecutor, visitor);
                break;
            case INSERT_ON_DUPLICATE_UPDATE:
                executor = new InsertDupKeyUnRC<T>(txcConn, txcSt, sqlExecutor, visitor);
                break;
            // Any other type, such as a hinted select, goes to the hinted select executor.
            default:
                executor = new SelectRCWithTxcHint<T>(txcConn, txcSt, sqlExecutor, visitor);
        }
        return executor.execute(args);
    }
}
