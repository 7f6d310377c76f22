/*
 * Runs a write statement while capturing the affected rows before and after it, and adds an undo
 * record built from both captures to the connection's runtime context. execute first checks the
 * target table against the inherited skip pattern, or against fixed sequence table names when no
 * pattern is set, and runs matching statements directly with no captures. Every other statement
 * goes down one of two paths, chosen by the connection's autocommit flag. When analyze logging is
 * on, each step's cost is read from the analyze logger and stored on the context.
 */
package com.taobao.txc.resourcemanager.executor.unrc;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.analyze.AnalyzeLogger;
import com.taobao.txc.common.util.string.TxcString;
import com.taobao.txc.parser.struct.TxcRuntimeContext;
import com.taobao.txc.parser.visitor.api.ITxcVisitor;
import com.taobao.txc.resourcemanager.executor.DefaultExecutor;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcConnection;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcStatement;
import com.taobao.txc.resourcemanager.jdbc.executor.api.ISqlExecutor;

import java.sql.SQLException;
import java.sql.Statement;

public class AtExecutorUnRC<T> extends DefaultExecutor<T> {
    private static final LoggerWrap logger = LoggerInit.logger;

    public AtExecutorUnRC(ITxcConnection conn, ITxcStatement st, ISqlExecutor<T> sqlExecutor, ITxcVisitor sqlVisitor)
            throws SQLException {
        super(conn, st, sqlExecutor, sqlVisitor);
    }

    public T updateAutoCommitTrue(Object... args) throws SQLException {
        ITxcVisitor sqlVisitor = this.getSqlVisitor();
        ITxcConnection txcConn = this.getTxcConn();
        ITxcStatement txcSt = this.getTxcSt();
        ISqlExecutor<T> sqlExecutor = this.getSqlExecutor();
        // The mockExecute(0) value only gives result a definite start; every path that returns
        // normally replaces it with the real execute result.
        T result = sqlExecutor.mockExecute(0);
        Statement statement = txcSt.getTargetStatement();

        // With autocommit on there is no enclosing local transaction, so a fresh branch is
        // registered for this single statement, with its lock keys, by the commit below.
        TxcRuntimeContext context = txcConn.getTxcRuntimeContext();

        // The returned cost is discarded: each later getLastCost value is stored as the cost of
        // the step just before it, so this call marks the starting point.
        if (logger.isAnalyzeEnabled()) {
            AnalyzeLogger.getInstance().getLastCost();
        }
        // The captures, the statement and the undo record run in one local transaction; on any
        // Throwable it is rolled back and rethrown as SQLException, and finally puts autocommit
        // back to true either way.
        txcConn.setAutoCommit(false);
        try {
            sqlVisitor.executeAndGetFrontImage(txcSt);

            if (logger.isAnalyzeEnabled()) {
                context.setFrontImageCost(AnalyzeLogger.getInstance().getLastCost());
            }
            result = sqlExecutor.execute(statement, args);

            if (logger.isAnalyzeEnabled()) {
                context.setSqlCost(AnalyzeLogger.getInstance().getLastCost());
            }

            sqlVisitor.executeAndGetRearImage(txcSt);

            if (logger.isAnalyzeEnabled()) {
                context.setRearImageCost(AnalyzeLogger.getInstance().getLastCost());
            }

            context.addUndoLog(sqlVisitor);
            txcConn.commit();
        } catch (Throwable e) {
            txcConn.rollback();
            throw new SQLException(e);
        } finally {
            txcConn.setAutoCommit(true);
        }
        return result;
    }

    /**
     * No commit, rollback or autocommit change here: the statement and undo record stay in the
     * caller's open transaction, and on failure the caller decides whether to roll back.
     */
    public T updateAutoCommitFalse(Object... args) throws SQLException {
        ITxcVisitor sqlVisitor = this.getSqlVisitor();
        ITxcConnection txcConn = this.getTxcConn();
        ITxcStatement txcSt = this.getTxcSt();
        ISqlExecutor<T> sqlExecutor = this.getSqlExecutor();
        T result = sqlExecutor.mockExecute(0);
        Statement statement = txcSt.getTargetStatement();

        TxcRuntimeContext context = txcConn.getTxcRuntimeContext();
        if (logger.isAnalyzeEnabled()) {
            AnalyzeLogger.getInstance().getLastCost();
        }
        try {
            sqlVisitor.executeAndGetFrontImage(txcSt);
            if (logger.isAnalyzeEnabled()) {
                context.setFrontImageCost(AnalyzeLogger.getInstance().getLastCost());
            }

            result = sqlExecutor.execute(statement, args);
            if (logger.isAnalyzeEnabled()) {
                context.setSqlCost(AnalyzeLogger.getInstance().getLastCost());
            }
            sqlVisitor.executeAndGetRearImage(txcSt);
            if (logger.isAnalyzeEnabled()) {
                context.setRearImageCost(AnalyzeLogger.getInstance().getLastCost());
            }

            context.addUndoLog(sqlVisitor);
        } catch (Throwable e) {
            throw new SQLException(e);
        }
        return result;
    }

    @Override
    public T execute(Object... args) throws SQLException {
        /*
         * 是否跳过图像sql执行
         */
        String tableName = this.getSqlVisitor().getSQLExplain().getTableName();

        // Names are compared case-insensitively; for example, with no pattern, table
        // "SEQUENCE_OPT_MEM_3" lowercases to a "sequence_opt_mem_" prefix, so it runs straight
        // through with no captures and no undo record.
        if (skipTablePattern == null) {
            if (("sequence".compareToIgnoreCase(tableName)) == 0
                    || ("sequence_opt".compareToIgnoreCase(tableName) == 0)
                    || tableName.toLowerCase().startsWith("sequence_opt_mem_")) {
                return this.getSqlExecutor().execute(this.getTxcSt().getTargetStatement(), args);
            }
        } else {
            if (TxcString.isMatchTable(tableName.toLowerCase(), skipTablePattern.toLowerCase())) {
                return this.getSqlExecutor().execute(this.getTxcSt().getTargetStatement(), args);
            }
        }
        if (this.getTxcConn().getAutoCommit()) {
            return updateAutoCommitTrue(args);
        } else {
            return updateAutoCommitFalse(args);
        }
    }
}
