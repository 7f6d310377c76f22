/*
 * Declares the JDBC Connection extension that executors, undo executors and visitors use. Through
 * it they reach the target connection, the branch's runtime context, write-key building, read-lock
 * queries, branch registration, status reporting and undo-log handling. It only declares methods;
 * the behaviour of each lies with the implementing class.
 */
package com.taobao.txc.resourcemanager.jdbc.api;

import com.taobao.txc.parser.struct.TxcField;
import com.taobao.txc.parser.struct.TxcRuntimeContext;
import com.taobao.txc.parser.struct.TxcTable;
import com.taobao.txc.parser.visitor.api.ITxcVisitor;
import com.taobao.txc.resourcemanager.jdbc.TxcDbType;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * Connection wrapper seen by the executors, the undo executors and the visitors: the target
 * connection, the branch context of the current global transaction, and the undo-log table.
 */
public interface ITxcConnection extends Connection {

    /**
     * Throws SQLException, unlike getTargetConnection, so callers must handle a checked failure
     * here.
     */
    ITxcDataSource getTxcDataSource() throws SQLException;

    Connection getTargetConnection();

    TxcRuntimeContext getTxcRuntimeContext();

    /**
     * Two overloads build one write-key string: this one from a table name plus rows of
     * primary-key fields, the next one from a TxcTable.
     */
    String getWriteKeys(String tableName, List<List<TxcField>> pks);

    String getWriteKeys(TxcTable table);

    void queryReadLocks(ITxcStatement st, String writeKeys, ITxcVisitor sqlVisitor) throws SQLException;

    /**
     * Three registration variants each return a TxcRuntimeContext: by business key, by write keys,
     * and by write keys with retry.
     */
    TxcRuntimeContext registTrxBranch(String businessKey) throws SQLException;

    TxcRuntimeContext registTrxBranchWithLocks(String writeKeys) throws SQLException;

    TxcRuntimeContext registTrxBranchWithLocksRetry(String writeKeys) throws SQLException;

    void reportBranchStatus(boolean status) throws SQLException;

    TxcDbType getDsType() throws SQLException;

    String getEncoding();

    void setEncoding(String encoding);

    /**
     * Returns an int count.
     */
    int cleanOldUndoLog(String txcLogTableName, int cleanOldTxcDays, int cleanRequire) throws SQLException;

    void flushUndoLog(TxcRuntimeContext txcLog, String txcLogTableName) throws SQLException;

    String getUndoLog(ITxcConnection conn, String sql) throws SQLException, IOException;
}
