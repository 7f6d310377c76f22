/*
 * Wraps a driver PreparedStatement so that each setter records the value in currentRow and then
 * forwards it, while addBatch moves that row into batchRows. getParameterValue then serves those
 * recorded values by position and row to whatever renders the SQL. The execute methods check the
 * global-transaction state themselves: outside it they call the driver directly, and inside it
 * executeQuery and executeUpdate hand this statement to a shared ExecutorFactory. execute() picks
 * one of those two by whether the SQL text is a query.
 */
package com.taobao.txc.resourcemanager.jdbc;

import com.taobao.txc.common.TxcContext;
import com.taobao.txc.common.spring.CommonClient;
import com.taobao.txc.parser.visitor.TxcVisitorFactory;
import com.taobao.txc.resourcemanager.executor.ExecutorFactory;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcConnection;
import com.taobao.txc.resourcemanager.jdbc.executor.PreparedStatementQueryExecutor;
import com.taobao.txc.resourcemanager.jdbc.executor.PreparedStatementUpdateExecutor;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * PreparedStatement wrapper. Every bound value is also kept here, one list per batch row, so the
 * visitors can render the statement and its image queries with the values. Inside a global
 * transaction executeQuery and executeUpdate run through the executor factories.
 */
public class TxcPreparedStatement extends TxcStatement implements PreparedStatement {
    /**
     * Shared by every instance and holding no per-statement state, since the connection and
     * statement are passed to each execute call.
     */
    private static final ExecutorFactory<Integer> preparedUpdate = new ExecutorFactory<Integer>(
            PreparedStatementUpdateExecutor.getInstance()
    );
    private static final ExecutorFactory<ResultSet> preparedQuery = new ExecutorFactory<ResultSet>(
            PreparedStatementQueryExecutor.getInstance()
    );

    /**
     * Rows added by addBatch, then the row being bound.
     */
    private final List<List<Object>> batchRows = new ArrayList<List<Object>>();
    /**
     * Values of the row being bound, index 0 for parameter 1; positions never set hold null, so a
     * bound null and an unbound position look the same.
     */
    private List<Object> currentRow = new ArrayList<Object>();

    public TxcPreparedStatement(Statement targetStatement, ITxcConnection connectionWrapper, String sql) {
        super(targetStatement, connectionWrapper);
        // Kept because execute() classifies the statement by this text.
        this.targetSql = sql;
    }

    /**
     * The constructor accepts any Statement, so a target that is not a PreparedStatement fails
     * only here, with ClassCastException, on the first setter or execute call.
     */
    private PreparedStatement targetPst() {
        return (PreparedStatement) targetSt;
    }

    /**
     * Grows the row with nulls up to parameterIndex, then stores the value at parameterIndex - 1.
     * Example: on an empty row, record(3, "a") gives [null, null, "a"]; a later record(1, 5) gives
     * [5, null, "a"]. An index below 1 makes set throw IndexOutOfBoundsException before the driver
     * is called.
     */
    private void record(int parameterIndex, Object value) {
        while (currentRow.size() < parameterIndex) {
            currentRow.add(null);
        }
        currentRow.set(parameterIndex - 1, value);
    }

    /**
     * The value bound at parameterIndex (from 1) in batch row paraRow (from 1). Row 1 is the first
     * batch row, or the row being bound when there is no batch; null when nothing is bound there.
     */
    public Object getParameterValue(int parameterIndex, int paraRow) {
        // Any paraRow outside 1..batchRows.size() falls back to the row being bound. Example: with
        // two batch rows, paraRow 1 and 2 read the batch, while 0 or 3 read currentRow.
        List<Object> row = paraRow >= 1 && paraRow <= batchRows.size() ? batchRows.get(paraRow - 1) : currentRow;
        // A position past the last recorded one returns null rather than throwing, for example
        // index 4 on the row [5, null, "a"].
        if (parameterIndex < 1 || parameterIndex > row.size()) {
            return null;
        }
        return row.get(parameterIndex - 1);
    }

    @Override
    public ResultSet executeQuery() throws SQLException {
        // Tested here as well as in the factory so that, outside a global transaction, the call
        // goes straight to the driver without passing through the factory.
        if (!TxcContext.inTxcEnv() || !CommonClient.isInited()) {
            return targetPst().executeQuery();
        }
        // No arguments follow the method name, so the executor receives an empty args array; the
        // parameters are whatever was bound before this call.
        return preparedQuery.execute(txcConn, this, "executeQuery");
    }

    @Override
    public int executeUpdate() throws SQLException {
        if (!TxcContext.inTxcEnv() || !CommonClient.isInited()) {
            return targetPst().executeUpdate();
        }
        return preparedUpdate.execute(txcConn, this, "executeUpdate");
    }

    @Override
    public boolean execute() throws SQLException {
        if (!TxcContext.inTxcEnv() || !CommonClient.isInited()) {
            return targetPst().execute();
        }
        // Inside a global transaction the SQL text decides the path: a query goes through
        // executeQuery and returns true, anything else through executeUpdate and returns false, as
        // the JDBC contract for execute() expects.
        if (TxcVisitorFactory.isQuerySql(targetSql)) {
            executeQuery();
            return true;
        }
        executeUpdate();
        return false;
    }

    @Override
    public void addBatch() throws SQLException {
        targetPst().addBatch();
        // The driver's addBatch runs first, so a row is recorded only if the driver accepted it.
        batchRows.add(currentRow);
        // The next row starts as a copy of the one just batched, matching JDBC, where bound values
        // persist until changed or cleared. The copy also keeps later setters from altering the
        // row already in batchRows. Example: bind (1, 2), addBatch, set parameter 2 to 3,
        // addBatch; batchRows then holds [1, 2] and [1, 3].
        currentRow = new ArrayList<Object>(currentRow);
    }

    @Override
    public void clearBatch() throws SQLException {
        super.clearBatch();
        // Cleared after the superclass call, so the recorded rows survive if that call throws.
        // currentRow is left as it is, so values bound before carry into the next batch.
        batchRows.clear();
    }

    @Override
    public void clearParameters() throws SQLException {
        targetPst().clearParameters();
        // Only the row being bound is reset. Batch rows already added keep their values, and reads
        // that fall back to currentRow return null for every index until new values are set.
        currentRow = new ArrayList<Object>();
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        return targetPst().getMetaData();
    }

    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException {
        return targetPst().getParameterMetaData();
    }

    @Override
    public void setNull(int parameterIndex, int sqlType) throws SQLException {
        // Records null, so getParameterValue cannot tell this from a position never bound; the SQL
        // type goes only to the driver.
        record(parameterIndex, null);
        targetPst().setNull(parameterIndex, sqlType);
    }

    @Override
    public void setBoolean(int parameterIndex, boolean x) throws SQLException {
        // Each setter records before calling the driver, so a value the driver rejects with
        // SQLException is still held in currentRow. Primitives are stored boxed.
        record(parameterIndex, x);
        targetPst().setBoolean(parameterIndex, x);
    }

    @Override
    public void setByte(int parameterIndex, byte x) throws SQLException {
        record(parameterIndex, x);
        targetPst().setByte(parameterIndex, x);
    }

    @Override
    public void setShort(int parameterIndex, short x) throws SQLException {
        record(parameterIndex, x);
        targetPst().setShort(parameterIndex, x);
    }

    @Override
    public void setInt(int parameterIndex, int x) throws SQLException {
        record(parameterIndex, x);
        targetPst().setInt(parameterIndex, x);
    }

    @Override
    public void setLong(int parameterIndex, long x) throws SQLException {
        record(parameterIndex, x);
        targetPst().setLong(parameterIndex, x);
    }

    @Override
    public void setFloat(int parameterIndex, float x) throws SQLException {
        record(parameterIndex, x);
        targetPst().setFloat(parameterIndex, x);
    }

    @Override
    public void setDouble(int parameterIndex, double x) throws SQLException {
        record(parameterIndex, x);
        targetPst().setDouble(parameterIndex, x);
    }

    @Override
    public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
        record(parameterIndex, x);
        targetPst().setBigDecimal(parameterIndex, x);
    }

    @Override
    public void setString(int parameterIndex, String x) throws SQLException {
        record(parameterIndex, x);
        targetPst().setString(parameterIndex, x);
    }

    @Override
    public void setBytes(int parameterIndex, byte[] x) throws SQLException {
        // The array itself is recorded, not a copy, so later changes the caller makes to it show
        // in the recorded value.
        record(parameterIndex, x);
        targetPst().setBytes(parameterIndex, x);
    }

    @Override
    public void setDate(int parameterIndex, Date x) throws SQLException {
        record(parameterIndex, x);
        targetPst().setDate(parameterIndex, x);
    }

    @Override
    public void setTime(int parameterIndex, Time x) throws SQLException {
        record(parameterIndex, x);
        targetPst().setTime(parameterIndex, x);
    }

    @Override
    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
        record(parameterIndex, x);
        targetPst().setTimestamp(parameterIndex, x);
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
        // The stream object is recorded, not its content, and the length goes only to the driver.
        record(parameterIndex, x);
        targetPst().setAsciiStream(parameterIndex, x, length);
    }

    @Deprecated
    @Override
    public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
        // Deprecated in JDBC, but still recorded and forwarded like the other stream setters.
        record(parameterIndex, x);
        targetPst().setUnicodeStream(parameterIndex, x, length);
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
        record(parameterIndex, x);
        targetPst().setBinaryStream(parameterIndex, x, length);
    }

    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
        // The target SQL type goes only to the driver; the recorded value is the object as given,
        // without conversion.
        record(parameterIndex, x);
        targetPst().setObject(parameterIndex, x, targetSqlType);
    }

    @Override
    public void setObject(int parameterIndex, Object x) throws SQLException {
        record(parameterIndex, x);
        targetPst().setObject(parameterIndex, x);
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
        // The Reader object is recorded and is the same one the driver gets; the length goes only
        // to the driver.
        record(parameterIndex, reader);
        targetPst().setCharacterStream(parameterIndex, reader, length);
    }

    @Override
    public void setRef(int parameterIndex, Ref x) throws SQLException {
        record(parameterIndex, x);
        targetPst().setRef(parameterIndex, x);
    }

    @Override
    public void setBlob(int parameterIndex, Blob x) throws SQLException {
        record(parameterIndex, x);
        targetPst().setBlob(parameterIndex, x);
    }

    @Override
    public void setClob(int parameterIndex, Clob x) throws SQLException {
        record(parameterIndex, x);
        targetPst().setClob(parameterIndex, x);
    }

    @Override
    public void setArray(int parameterIndex, Array x) throws SQLException {
        record(parameterIndex, x);
        targetPst().setArray(parameterIndex, x);
    }

    @Override
    public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
        // The Calendar goes only to the driver; the recorded Date is the value as given, with no
        // time-zone adjustment.
        record(parameterIndex, x);
        targetPst().setDate(parameterIndex, x, cal);
    }

    @Override
    public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
        record(parameterIndex, x);
        targetPst().setTime(parameterIndex, x, cal);
    }

    @Override
    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
        record(parameterIndex, x);
        targetPst().setTimestamp(parameterIndex, x, cal);
    }

    @Override
    public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
        // As with the two-argument setNull, null is recorded; the type name goes only to the
        // driver.
        record(parameterIndex, null);
        targetPst().setNull(parameterIndex, sqlType, typeName);
    }

    @Override
    public void setURL(int parameterIndex, URL x) throws SQLException {
        record(parameterIndex, x);
        targetPst().setURL(parameterIndex, x);
    }

    @Override
    public void setRowId(int parameterIndex, RowId x) throws SQLException {
        record(parameterIndex, x);
        targetPst().setRowId(parameterIndex, x);
    }

    @Override
    public void setNString(int parameterIndex, String value) throws SQLException {
        record(parameterIndex, value);
        targetPst().setNString(parameterIndex, value);
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
        record(parameterIndex, value);
        targetPst().setNCharacterStream(parameterIndex, value, length);
    }

    @Override
    public void setNClob(int parameterIndex, NClob value) throws SQLException {
        record(parameterIndex, value);
        targetPst().setNClob(parameterIndex, value);
    }

    @Override
    public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
        record(parameterIndex, reader);
        targetPst().setClob(parameterIndex, reader, length);
    }

    @Override
    public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
        record(parameterIndex, inputStream);
        targetPst().setBlob(parameterIndex, inputStream, length);
    }

    @Override
    public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
        record(parameterIndex, reader);
        targetPst().setNClob(parameterIndex, reader, length);
    }

    @Override
    public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
        record(parameterIndex, xmlObject);
        targetPst().setSQLXML(parameterIndex, xmlObject);
    }

    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
        // Scale or length, like the SQL type, reaches only the driver.
        record(parameterIndex, x);
        targetPst().setObject(parameterIndex, x, targetSqlType, scaleOrLength);
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
        record(parameterIndex, x);
        targetPst().setAsciiStream(parameterIndex, x, length);
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
        record(parameterIndex, x);
        targetPst().setBinaryStream(parameterIndex, x, length);
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
        record(parameterIndex, reader);
        targetPst().setCharacterStream(parameterIndex, reader, length);
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
        // Overloads without a length record the stream just as the sized ones do.
        record(parameterIndex, x);
        targetPst().setAsciiStream(parameterIndex, x);
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
        record(parameterIndex, x);
        targetPst().setBinaryStream(parameterIndex, x);
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
        record(parameterIndex, reader);
        targetPst().setCharacterStream(parameterIndex, reader);
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
        record(parameterIndex, value);
        targetPst().setNCharacterStream(parameterIndex, value);
    }

    @Override
    public void setClob(int parameterIndex, Reader reader) throws SQLException {
        record(parameterIndex, reader);
        targetPst().setClob(parameterIndex, reader);
    }

    @Override
    public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
        record(parameterIndex, inputStream);
        targetPst().setBlob(parameterIndex, inputStream);
    }

    /**
     * Last of the setters. Any setter added later needs the same record-then-forward pair, or
     * getParameterValue returns null or a carried-over value for that position.
     */
    @Override
    public void setNClob(int parameterIndex, Reader reader) throws SQLException {
        record(parameterIndex, reader);
        targetPst().setNClob(parameterIndex, reader);
    }
}
