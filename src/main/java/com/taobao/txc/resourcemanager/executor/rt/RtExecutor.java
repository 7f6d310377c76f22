/*
 * Executes a statement in RT mode. The SQL runs on the target statement, and on failure the full
 * SQL text is passed to RtResourceManager to begin a retry branch. The error is swallowed when
 * that call returns a message, and the mock result is returned instead. The static executeSql runs
 * a given retry SQL against the target data source of a named TXC data source through Spring's
 * JdbcTemplate.
 */
package com.taobao.txc.resourcemanager.executor.rt;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.common.message.BeginRetryBranchResultMessage;
import com.taobao.txc.parser.visitor.TxcVisitorFactory;
import com.taobao.txc.parser.visitor.api.ITxcVisitor;
import com.taobao.txc.resourcemanager.executor.api.IRtExecutor;
import com.taobao.txc.resourcemanager.jdbc.TxcAtomDataSourceHelper;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcConnection;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcStatement;
import com.taobao.txc.resourcemanager.jdbc.executor.api.ISqlExecutor;
import com.taobao.txc.resourcemanager.jdbc.warpper.TxcPreparedStatementWrapper;
import com.taobao.txc.resourcemanager.rt.RtResourceManager;

import java.sql.SQLException;

import javax.sql.DataSource;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

public class RtExecutor<T> implements IRtExecutor<T> {
    private static final LoggerWrap logger = LoggerInit.logger;
    private final ITxcStatement txcSt;
    private final ITxcConnection txcConn;

    private final ISqlExecutor<T> sqlExecutor;

    /**
     * Logs the target SQL of every statement that gets an RT executor.
     */
    public RtExecutor(ITxcConnection txcConn, ITxcStatement txcSt, ISqlExecutor<T> sqlExecutor) throws SQLException {
        this.txcSt = txcSt;
        this.txcConn = txcConn;
        this.sqlExecutor = sqlExecutor;
        logger.info(String.format("%s",txcSt.getTargetSql()));
    }

    /**
     * A prepared-statement wrapper's target SQL holds placeholders, so a visitor bound to that
     * statement builds the text returned; any other statement returns its SQL unchanged.
     */
    public String getFullSql() throws SQLException {
        if (txcSt instanceof TxcPreparedStatementWrapper) {
            ITxcVisitor visitor = TxcVisitorFactory.getSqlVisitor(txcSt.getTargetSql());
            visitor.setTxcStatement(txcSt);
            return visitor.getUserSql0();
        } else {
            return txcSt.getTargetSql();
        }
    }

    /**
     * A null retry SQL does nothing. When JdbcTemplate raises DataAccessException, its cause is
     * treated as the SQLException. Error code 1062 is only logged, and every other code is
     * rethrown.
     */
    public static void executeSql(String xid, long branchId, String dbName, String retrySql) throws SQLException {
         if (retrySql == null) {
             return;
         }

        logger.info(String.format("RtExecutor retry %s:%d %s", xid, branchId, retrySql));
        try {
            DataSource db = TxcAtomDataSourceHelper.getTxcDataSource(dbName).getTargetDataSource();
            JdbcTemplate jdbcTemplate = new JdbcTemplate(db);
            jdbcTemplate.execute(retrySql);
        } catch (DataAccessException e) {
            SQLException sqle = (SQLException) (e.getCause());
            if (sqle.getErrorCode() != 1062) {
                throw sqle;
            } else {
                logger.info("RtExecutor retry sql:" + e.getMessage() +":"+ retrySql);
            }
        }
    }

    /**
     * The result starts as the executor's mock value. If the real call throws and beginRtBranch
     * returns a message, the exception is dropped and that mock value reaches the caller. If
     * beginRtBranch returns null, the error is logged under the BeginRtBranch code and the
     * original exception is rethrown.
     */
    @Override
    public T execute(Object... args) throws SQLException {
        T result = sqlExecutor.mockExecute(0);


        try {
            result = sqlExecutor.execute(txcSt.getTargetStatement(), args);
        } catch (SQLException e) {
            String fullSql = getFullSql();
            BeginRetryBranchResultMessage resultMessage = RtResourceManager.getRtResourceManager().beginRtBranch(
                txcConn.getTxcDataSource(), fullSql);
            if (resultMessage == null) {
                logger.error(TxcErrCode.BeginRtBranch.errCode, e.getMessage(), e);
                throw e;
            }
        }

        return result;
    }
}
