/*
 * Lets callers use a stored-procedure statement through a wrapper that forwards nearly every
 * CallableStatement operation to the inherited targetSt field. The constructor hands the wrapped
 * statement, the owning connection and the SQL text to TxcPreparedStatement. Each method here then
 * casts targetSt to CallableStatement, passes its arguments on unchanged, and returns the target's
 * result or lets the target's SQLException propagate. Out-parameter registration, name-based
 * binding and out-parameter reads therefore all live in the one wrapped statement, so callers
 * register out parameters, execute, and then read them back from that same target. Four methods
 * throw TxcUnSupportException instead of forwarding.
 */
package com.taobao.txc.resourcemanager.jdbc;

import com.taobao.txc.common.exception.TxcUnSupportException;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcConnection;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Index-based setters and the execute methods are not declared here and come from
 * TxcPreparedStatement. This class adds only out-parameter reads, out-parameter registration and
 * setters that bind by parameter name.
 */
public class TxcCallableStatement extends TxcPreparedStatement implements CallableStatement {

    /**
     * Nothing is cast or checked at construction. The wrapped statement must really be a
     * CallableStatement, otherwise each forwarding method below fails with ClassCastException on
     * its first use rather than here.
     */
    public TxcCallableStatement(Statement st, ITxcConnection conn, String sql) {
        super(st, conn, sql);
    }

    @Override
    public Array getArray(int parameterIndex) throws SQLException {
        // The cast is repeated on every call instead of being stored in a typed field, so this
        // class holds no state of its own. Any object returned is whatever the target hands back;
        // this wrapper neither copies nor wraps it.
        return ((CallableStatement) targetSt).getArray(parameterIndex);
    }

    @Override
    public Array getArray(String parameterName) throws SQLException {
        return ((CallableStatement) targetSt).getArray(parameterName);
    }

    @Override
    public BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
        // The value comes back with the full scale the target reports, unlike the deprecated
        // overload below that also takes a scale.
        return ((CallableStatement) targetSt).getBigDecimal(parameterIndex);
    }

    @Override
    public BigDecimal getBigDecimal(String parameterName) throws SQLException {
        return ((CallableStatement) targetSt).getBigDecimal(parameterName);
    }

    @Deprecated
    @Override
    public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException {
        // The caller's scale goes straight to the target, which alone decides how extra digits are
        // dropped. This wrapper adds no rounding of its own.
        return ((CallableStatement) targetSt).getBigDecimal(parameterIndex, scale);
    }

    @Override
    public Blob getBlob(int parameterIndex) throws SQLException {
        // A Blob is fetched from the target as is; its contents remain tied to the target's
        // connection and are not read or buffered here.
        return ((CallableStatement) targetSt).getBlob(parameterIndex);
    }

    @Override
    public Blob getBlob(String parameterName) throws SQLException {
        return ((CallableStatement) targetSt).getBlob(parameterName);
    }

    @Override
    public boolean getBoolean(int parameterIndex) throws SQLException {
        // An SQL NULL out parameter reads as false, so callers must call wasNull straight after
        // this to tell NULL apart from a real false.
        return ((CallableStatement) targetSt).getBoolean(parameterIndex);
    }

    @Override
    public boolean getBoolean(String parameterName) throws SQLException {
        return ((CallableStatement) targetSt).getBoolean(parameterName);
    }

    @Override
    public byte getByte(int parameterIndex) throws SQLException {
        // As with the other primitive getters, an SQL NULL comes back as 0 and can only be
        // detected through wasNull.
        return ((CallableStatement) targetSt).getByte(parameterIndex);
    }

    @Override
    public byte getByte(String parameterName) throws SQLException {
        return ((CallableStatement) targetSt).getByte(parameterName);
    }

    @Override
    public byte[] getBytes(int parameterIndex) throws SQLException {
        // Returns the target's byte array directly, so any change the caller makes to it is not
        // seen or undone by this wrapper.
        return ((CallableStatement) targetSt).getBytes(parameterIndex);
    }

    @Override
    public byte[] getBytes(String parameterName) throws SQLException {
        return ((CallableStatement) targetSt).getBytes(parameterName);
    }

    @Override
    public Reader getCharacterStream(int parameterIndex) throws SQLException {
        // The Reader belongs to the target, so it should be consumed before the next read or
        // before the statement is closed.
        return ((CallableStatement) targetSt).getCharacterStream(parameterIndex);
    }

    @Override
    public Reader getCharacterStream(String parameterName) throws SQLException {
        return ((CallableStatement) targetSt).getCharacterStream(parameterName);
    }

    @Override
    public Clob getClob(int parameterIndex) throws SQLException {
        return ((CallableStatement) targetSt).getClob(parameterIndex);
    }

    @Override
    public Clob getClob(String parameterName) throws SQLException {
        return ((CallableStatement) targetSt).getClob(parameterName);
    }

    @Override
    public Date getDate(int parameterIndex) throws SQLException {
        // Parameter indexes are 1-based, as everywhere in JDBC. For example, the first placeholder
        // in "{call p(?, ?)}" is read with getDate(1).
        return ((CallableStatement) targetSt).getDate(parameterIndex);
    }

    @Override
    public Date getDate(String parameterName) throws SQLException {
        return ((CallableStatement) targetSt).getDate(parameterName);
    }

    @Override
    public Date getDate(int parameterIndex, Calendar cal) throws SQLException {
        // The Calendar supplies the time zone the target uses to build the Date when the stored
        // value carries none. The same Calendar pass-through applies to the getTime and
        // getTimestamp overloads below.
        return ((CallableStatement) targetSt).getDate(parameterIndex, cal);
    }

    @Override
    public Date getDate(String parameterName, Calendar cal) throws SQLException {
        return ((CallableStatement) targetSt).getDate(parameterName, cal);
    }

    @Override
    public double getDouble(int parameterIndex) throws SQLException {
        // An SQL NULL reads as 0.0 here. Only wasNull distinguishes that from a procedure that
        // really returned zero.
        return ((CallableStatement) targetSt).getDouble(parameterIndex);
    }

    @Override
    public double getDouble(String parameterName) throws SQLException {
        return ((CallableStatement) targetSt).getDouble(parameterName);
    }

    @Override
    public float getFloat(int parameterIndex) throws SQLException {
        return ((CallableStatement) targetSt).getFloat(parameterIndex);
    }

    @Override
    public float getFloat(String parameterName) throws SQLException {
        return ((CallableStatement) targetSt).getFloat(parameterName);
    }

    @Override
    public int getInt(int parameterIndex) throws SQLException {
        // If a procedure leaves its first OUT parameter NULL, getInt(1) returns 0 and a following
        // wasNull() returns true. That is the only way to tell the two cases apart.
        return ((CallableStatement) targetSt).getInt(parameterIndex);
    }

    @Override
    public int getInt(String parameterName) throws SQLException {
        return ((CallableStatement) targetSt).getInt(parameterName);
    }

    @Override
    public long getLong(int parameterIndex) throws SQLException {
        // Same NULL rule as getInt: 0 for SQL NULL, checked afterwards through wasNull.
        return ((CallableStatement) targetSt).getLong(parameterIndex);
    }

    @Override
    public long getLong(String parameterName) throws SQLException {
        return ((CallableStatement) targetSt).getLong(parameterName);
    }

    @Override
    public Reader getNCharacterStream(int parameterIndex) throws SQLException {
        return ((CallableStatement) targetSt).getNCharacterStream(parameterIndex);
    }

    @Override
    public Reader getNCharacterStream(String parameterName) throws SQLException {
        return ((CallableStatement) targetSt).getNCharacterStream(parameterName);
    }

    @Override
    public NClob getNClob(int parameterIndex) throws SQLException {
        return ((CallableStatement) targetSt).getNClob(parameterIndex);
    }

    @Override
    public NClob getNClob(String parameterName) throws SQLException {
        return ((CallableStatement) targetSt).getNClob(parameterName);
    }

    @Override
    public String getNString(int parameterIndex) throws SQLException {
        return ((CallableStatement) targetSt).getNString(parameterIndex);
    }

    @Override
    public String getNString(String parameterName) throws SQLException {
        return ((CallableStatement) targetSt).getNString(parameterName);
    }

    @Override
    public Object getObject(int parameterIndex) throws SQLException {
        // The Java class of the result follows the target driver's default mapping for the SQL
        // type registered for this parameter.
        return ((CallableStatement) targetSt).getObject(parameterIndex);
    }

    @Override
    public Object getObject(String parameterName) throws SQLException {
        return ((CallableStatement) targetSt).getObject(parameterName);
    }

    @Override
    public Object getObject(int parameterIndex, Map<String, Class<?>> map) throws SQLException {
        // The map is handed to the target unchanged, so custom mappings for user-defined SQL types
        // are resolved entirely by the target driver.
        return ((CallableStatement) targetSt).getObject(parameterIndex, map);
    }

    @Override
    public Object getObject(String parameterName, Map<String, Class<?>> map) throws SQLException {
        return ((CallableStatement) targetSt).getObject(parameterName, map);
    }

    @Override
    public Ref getRef(int parameterIndex) throws SQLException {
        return ((CallableStatement) targetSt).getRef(parameterIndex);
    }

    @Override
    public Ref getRef(String parameterName) throws SQLException {
        return ((CallableStatement) targetSt).getRef(parameterName);
    }

    @Override
    public RowId getRowId(int parameterIndex) throws SQLException {
        // A RowId is driver-specific, so the returned object is only meaningful to the same target
        // driver that produced it.
        return ((CallableStatement) targetSt).getRowId(parameterIndex);
    }

    @Override
    public RowId getRowId(String parameterName) throws SQLException {
        return ((CallableStatement) targetSt).getRowId(parameterName);
    }

    @Override
    public SQLXML getSQLXML(int parameterIndex) throws SQLException {
        // The SQLXML object comes straight from the target; its readable content follows that
        // driver's lifetime rules, not this wrapper's.
        return ((CallableStatement) targetSt).getSQLXML(parameterIndex);
    }

    @Override
    public SQLXML getSQLXML(String parameterName) throws SQLException {
        return ((CallableStatement) targetSt).getSQLXML(parameterName);
    }

    @Override
    public short getShort(int parameterIndex) throws SQLException {
        return ((CallableStatement) targetSt).getShort(parameterIndex);
    }

    @Override
    public short getShort(String parameterName) throws SQLException {
        return ((CallableStatement) targetSt).getShort(parameterName);
    }

    @Override
    public String getString(int parameterIndex) throws SQLException {
        // An SQL NULL comes back as a null reference here, so wasNull is not required to detect it
        // for String reads.
        return ((CallableStatement) targetSt).getString(parameterIndex);
    }

    @Override
    public String getString(String parameterName) throws SQLException {
        return ((CallableStatement) targetSt).getString(parameterName);
    }

    @Override
    public Time getTime(int parameterIndex) throws SQLException {
        return ((CallableStatement) targetSt).getTime(parameterIndex);
    }

    @Override
    public Time getTime(String parameterName) throws SQLException {
        return ((CallableStatement) targetSt).getTime(parameterName);
    }

    @Override
    public Time getTime(int parameterIndex, Calendar cal) throws SQLException {
        return ((CallableStatement) targetSt).getTime(parameterIndex, cal);
    }

    @Override
    public Time getTime(String parameterName, Calendar cal) throws SQLException {
        return ((CallableStatement) targetSt).getTime(parameterName, cal);
    }

    @Override
    public Timestamp getTimestamp(int parameterIndex) throws SQLException {
        return ((CallableStatement) targetSt).getTimestamp(parameterIndex);
    }

    @Override
    public Timestamp getTimestamp(String parameterName) throws SQLException {
        return ((CallableStatement) targetSt).getTimestamp(parameterName);
    }

    @Override
    public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException {
        return ((CallableStatement) targetSt).getTimestamp(parameterIndex, cal);
    }

    @Override
    public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException {
        return ((CallableStatement) targetSt).getTimestamp(parameterName, cal);
    }

    @Override
    public URL getURL(int parameterIndex) throws SQLException {
        return ((CallableStatement) targetSt).getURL(parameterIndex);
    }

    @Override
    public URL getURL(String parameterName) throws SQLException {
        return ((CallableStatement) targetSt).getURL(parameterName);
    }

    @Override
    public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException {
        ((CallableStatement) targetSt).registerOutParameter(parameterIndex, sqlType);
    }

    @Override
    public void registerOutParameter(String parameterName, int sqlType) throws SQLException {
        ((CallableStatement) targetSt).registerOutParameter(parameterName, sqlType);
    }

    @Override
    public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException {
        ((CallableStatement) targetSt).registerOutParameter(parameterIndex, sqlType, scale);
    }

    @Override
    public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException {
        ((CallableStatement) targetSt).registerOutParameter(parameterIndex, sqlType, typeName);
    }

    @Override
    public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException {
        ((CallableStatement) targetSt).registerOutParameter(parameterName, sqlType, scale);
    }

    @Override
    public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException {
        ((CallableStatement) targetSt).registerOutParameter(parameterName, sqlType, typeName);
    }

    @Override
    public void setAsciiStream(String parameterName, InputStream x) throws SQLException {
        ((CallableStatement) targetSt).setAsciiStream(parameterName, x);
    }

    @Override
    public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException {
        ((CallableStatement) targetSt).setAsciiStream(parameterName, x, length);
    }

    @Override
    public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException {
        ((CallableStatement) targetSt).setAsciiStream(parameterName, x, length);
    }

    @Override
    public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException {
        ((CallableStatement) targetSt).setBigDecimal(parameterName, x);
    }

    @Override
    public void setBinaryStream(String parameterName, InputStream x) throws SQLException {
        ((CallableStatement) targetSt).setBinaryStream(parameterName, x);
    }

    @Override
    public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException {
        ((CallableStatement) targetSt).setBinaryStream(parameterName, x, length);
    }

    @Override
    public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException {
        ((CallableStatement) targetSt).setBinaryStream(parameterName, x, length);
    }

    @Override
    public void setBlob(String parameterName, Blob x) throws SQLException {
        ((CallableStatement) targetSt).setBlob(parameterName, x);
    }

    @Override
    public void setBlob(String parameterName, InputStream inputStream) throws SQLException {
        ((CallableStatement) targetSt).setBlob(parameterName, inputStream);
    }

    @Override
    public void setBlob(String parameterName, InputStream inputStream, long length) throws SQLException {
        ((CallableStatement) targetSt).setBlob(parameterName, inputStream, length);
    }

    @Override
    public void setBoolean(String parameterName, boolean x) throws SQLException {
        ((CallableStatement) targetSt).setBoolean(parameterName, x);
    }

    @Override
    public void setByte(String parameterName, byte x) throws SQLException {
        ((CallableStatement) targetSt).setByte(parameterName, x);
    }

    @Override
    public void setBytes(String parameterName, byte[] x) throws SQLException {
        ((CallableStatement) targetSt).setBytes(parameterName, x);
    }

    @Override
    public void setCharacterStream(String parameterName, Reader reader) throws SQLException {
        ((CallableStatement) targetSt).setCharacterStream(parameterName, reader);
    }

    @Override
    public void setCharacterStream(String parameterName, Reader reader, int length) throws SQLException {
        ((CallableStatement) targetSt).setCharacterStream(parameterName, reader, length);
    }

    @Override
    public void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException {
        ((CallableStatement) targetSt).setCharacterStream(parameterName, reader, length);
    }

    @Override
    public void setClob(String parameterName, Clob x) throws SQLException {
        ((CallableStatement) targetSt).setClob(parameterName, x);
    }

    @Override
    public void setClob(String parameterName, Reader reader) throws SQLException {
        ((CallableStatement) targetSt).setClob(parameterName, reader);
    }

    @Override
    public void setClob(String parameterName, Reader reader, long length) throws SQLException {
        ((CallableStatement) targetSt).setClob(parameterName, reader, length);
    }

    @Override
    public void setDate(String parameterName, Date x) throws SQLException {
        ((CallableStatement) targetSt).setDate(parameterName, x);
    }

    @Override
    public void setDate(String parameterName, Date x, Calendar cal) throws SQLException {
        ((CallableStatement) targetSt).setDate(parameterName, x, cal);
    }

    @Override
    public void setDouble(String parameterName, double x) throws SQLException {
        ((CallableStatement) targetSt).setDouble(parameterName, x);
    }

    @Override
    public void setFloat(String parameterName, float x) throws SQLException {
        ((CallableStatement) targetSt).setFloat(parameterName, x);
    }

    @Override
    public void setInt(String parameterName, int x) throws SQLException {
        ((CallableStatement) targetSt).setInt(parameterName, x);
    }

    @Override
    public void setLong(String parameterName, long x) throws SQLException {
        ((CallableStatement) targetSt).setLong(parameterName, x);
    }

    @Override
    public void setNCharacterStream(String parameterName, Reader value) throws SQLException {
        ((CallableStatement) targetSt).setNCharacterStream(parameterName, value);
    }

    @Override
    public void setNCharacterStream(String parameterName, Reader value, long length) throws SQLException {
        ((CallableStatement) targetSt).setNCharacterStream(parameterName, value, length);
    }

    @Override
    public void setNClob(String parameterName, NClob value) throws SQLException {
        ((CallableStatement) targetSt).setNClob(parameterName, value);
    }

    @Override
    public void setNClob(String parameterName, Reader reader) throws SQLException {
        ((CallableStatement) targetSt).setNClob(parameterName, reader);
    }

    @Override
    public void setNClob(String parameterName, Reader reader, long length) throws SQLException {
        ((CallableStatement) targetSt).setNClob(parameterName, reader, length);
    }

    @Override
    public void setNString(String parameterName, String value) throws SQLException {
        ((CallableStatement) targetSt).setNString(parameterName, value);
    }

    @Override
    public void setNull(String parameterName, int sqlType) throws SQLException {
        ((CallableStatement) targetSt).setNull(parameterName, sqlType);
    }

    @Override
    public void setNull(String parameterName, int sqlType, String typeName) throws SQLException {
        ((CallableStatement) targetSt).setNull(parameterName, sqlType, typeName);
    }

    @Override
    public void setObject(String parameterName, Object x) throws SQLException {
        ((CallableStatement) targetSt).setObject(parameterName, x);
    }

    @Override
    public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException {
        ((CallableStatement) targetSt).setObject(parameterName, x, targetSqlType);
    }

    @Override
    public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException {
        ((CallableStatement) targetSt).setObject(parameterName, x, targetSqlType, scale);
    }

    @Override
    public void setRowId(String parameterName, RowId value) throws SQLException {
        ((CallableStatement) targetSt).setRowId(parameterName, value);
    }

    @Override
    public void setSQLXML(String parameterName, SQLXML xmlObject) throws SQLException {
        ((CallableStatement) targetSt).setSQLXML(parameterName, xmlObject);
    }

    @Override
    public void setShort(String parameterName, short x) throws SQLException {
        ((CallableStatement) targetSt).setShort(parameterName, x);
    }

    @Override
    public void setString(String parameterName, String x) throws SQLException {
        ((CallableStatement) targetSt).setString(parameterName, x);
    }

    @Override
    public void setTime(String parameterName, Time x) throws SQLException {
        ((CallableStatement) targetSt).setTime(parameterName, x);
    }

    @Override
    public void setTime(String parameterName, Time x, Calendar cal) throws SQLException {
        ((CallableStatement) targetSt).setTime(parameterName, x, cal);
    }

    @Override
    public void setTimestamp(String parameterName, Timestamp x) throws SQLException {
        ((CallableStatement) targetSt).setTimestamp(parameterName, x);
    }

    @Override
    public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException {
        ((CallableStatement) targetSt).setTimestamp(parameterName, x, cal);
    }

    @Override
    public void setURL(String parameterName, URL val) throws SQLException {
        ((CallableStatement) targetSt).setURL(parameterName, val);
    }

    @Override
    public boolean wasNull() throws SQLException {
        return ((CallableStatement) targetSt).wasNull();
    }

    @Override
    public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException {
        throw new TxcUnSupportException();
    }

    @Override
    public <T> T getObject(String parameterName, Class<T> type) throws SQLException {
        throw new TxcUnSupportException();
    }

    @Override
    public void closeOnCompletion() throws SQLException {
        throw new TxcUnSupportException();
    }

    @Override
    public boolean isCloseOnCompletion() throws SQLException {
        // This throws too, so callers cannot even check whether close-on-completion is enabled.
        throw new TxcUnSupportException();
    }
}
