/*
 * Connection wrapper that writes, reads and purges undo-log rows in a log table, choosing its SQL
 * by the data source's database type. flushUndoLog inserts the encoded TxcRuntimeContext. For
 * non-Oracle databases it uses one prepared INSERT, passing the payload as bytes for PostgreSQL
 * and POLARDB_O and as a Blob otherwise. For Oracle it inserts an empty blob, reselects the row
 * FOR UPDATE and streams the payload into it. getUndoLog reads rollback_info back in the same
 * per-type way, cleanOldUndoLog deletes rows older than a number of days, and JDBC failures reach
 * callers as SQLException.
 */
package com.taobao.txc.datasource.cobar;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxcXID;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.common.exception.TxcUnSupportException;
import com.taobao.txc.common.util.blob.BlobUtil;
import com.taobao.txc.common.util.string.TxcString;
import com.taobao.txc.parser.struct.RollbackInfor;
import com.taobao.txc.parser.struct.TxcRuntimeContext;
import com.taobao.txc.resourcemanager.jdbc.TxcDbType;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcConnection;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcDataSource;
import com.taobao.txc.resourcemanager.jdbc.warpper.TxcConnectionExceptionHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;

public class TxcConnection extends TxcConnectionExceptionHandler {
    private final static LoggerWrap logger = LoggerInit.logger;

    /**
     * Largest chunk, in bytes, written to an Oracle blob stream in one write call.
     */
    private final static int ORACLE_BLOB_WRITE_LIMIT = 1000000;

    public TxcConnection(Connection targetConnection, ITxcDataSource targetDataSource) {
        super(targetConnection, targetDataSource);
    }

    @Override
    public String getEncoding() {
        throw new TxcUnSupportException();
    }

    /**
     * Deletes log rows whose gmt_modified is older than cleanOldTxcDays days before now and
     * returns the deleted row count. A cleanRequire below 1 deletes nothing and returns 0.
     */
    @Override
    public int cleanOldUndoLog(String txcLogTableName, int cleanOldTxcDays, int cleanRequire) throws SQLException {
        if (cleanRequire < 1) {
            return 0;
        }

        StringBuilder cleanOldSql = new StringBuilder("DELETE FROM ");
        cleanOldSql.append(txcLogTableName);
        String targetDate = TxcString.getDateBeforeNow(cleanOldTxcDays);

        PreparedStatement pst = null;
        int totalClean = 0;
        try {
            // Non-Oracle types compare gmt_modified with the date string and cap the delete at
            // cleanRequire rows with LIMIT. The Oracle form converts the date with to_date and has
            // no row cap, so there cleanRequire only decides whether the delete runs.
            if (getDsType() != TxcDbType.ORACLE) {
                cleanOldSql.append(" WHERE gmt_modified < '").append(targetDate).append("'");
                cleanOldSql.append(" LIMIT ").append(cleanRequire);
            } else {
                cleanOldSql.append(" WHERE gmt_modified < to_date('").append(targetDate).append("','yyyy-mm-dd')");
            }

            Connection targetConnection = getTargetConnection();

            // The delete runs in autocommit so that it commits on its own, outside any transaction
            // open on this connection. The previous mode is restored afterwards, also when the
            // delete fails.
            boolean originalAutoCommit = targetConnection.getAutoCommit();
            if (!originalAutoCommit) {
                targetConnection.setAutoCommit(true);
            }
            try {
                pst = targetConnection.prepareStatement(cleanOldSql.toString());
                totalClean = pst.executeUpdate();
            } finally {
                if (!originalAutoCommit) {
                    targetConnection.setAutoCommit(originalAutoCommit);
                }
            }

            logger.info(getDsType() + " cleanOldUndoLog SQL[" + cleanOldSql.toString() + "]" + " affect row count ["
                    + totalClean + "]");
        } catch (Exception e) {
            // Any other exception is wrapped, so callers handle only SQLException. The finally
            // block still closes the statement.
            if (e instanceof SQLException) {
                throw (SQLException) e;
            } else {
                throw new SQLException(e);
            }
        } finally {
            if (pst != null) {
                pst.close();
            }
        }

        return totalClean;
    }

    @Override
    public void setEncoding(String encoding) {
        throw new TxcUnSupportException();
    }

    @Override
    public void flushUndoLog(TxcRuntimeContext txcLog, String txcLogTableName) throws SQLException {
        if (txcLog == null) {
            logger.error("", "txcLog is null");
            return;
        }

        // 记录这条log的信息
        String xid = txcLog.getXid();
        long branchID = txcLog.getBranchId();
        String serverAddr = txcLog.getServer();

        final TxcDbType dbType = this.getDsType();
        if (dbType != TxcDbType.ORACLE) {
            // 构造insert语句
            StringBuilder insertSql = new StringBuilder("INSERT INTO ");
            insertSql.append(txcLogTableName);
            insertSql.append("(id, xid, branch_id, rollback_info, ");
            insertSql.append("gmt_create, gmt_modified, status, server)");
            insertSql.append(" VALUES(");
            insertSql.append("?,");
            insertSql.append("?,");
            insertSql.append("?,");
            insertSql.append("?,");
            insertSql.append("now(),");
            insertSql.append("now(),");
            // The status is appended as a literal value rather than bound, so the fifth parameter
            // is the server address.
            insertSql.append(txcLog.getStatus());
            insertSql.append(",?)");

            PreparedStatement pst = null;
            try {
                pst = getTargetConnection().prepareStatement(insertSql.toString());
                // 构造insert语句的参数
                pst.setLong(1, branchID);
                pst.setString(2, xid);
                pst.setLong(3, branchID);
                if (dbType == TxcDbType.POSTGRESQL || dbType == TxcDbType.POLARDB_O) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("before insert rollbackInfo:" + txcLog.encode());
                    }
                    // ByteA UTF-8
                    pst.setBytes(4, txcLog.encode().getBytes(Charset.forName("UTF-8")));
                } else {
                    pst.setBlob(4, BlobUtil.string2blob(txcLog.encode()));
                }
                pst.setString(5, serverAddr);

                // 执行SQL
                pst.executeUpdate();
                if (logger.isDebugEnabled()) {
                    logger.debug(txcLog.getXid());
                    logger.debug("" + txcLog.getBranchId());
                    logger.debug("size:" + txcLog.getInforList().size());
                    for (RollbackInfor info : txcLog.getInforList()) {
                        logger.debug(info.toString());
                    }

                    logger.debug(txcLog.encode());
                }
            } catch (Exception e) {
                // The failing xid, branch and full encoded payload are logged before the exception
                // is rethrown.
                logger.error(String.format("%s:%d %s", xid, branchID, txcLog.encode()),
                    TxcErrCode.InsertTxcLogError, e);
                if (e instanceof SQLException) {
                    throw (SQLException) e;
                } else {
                    throw new SQLException(e);
                }
            } finally {
                if (pst != null) {
                    pst.close();
                }
                // Runs in finally, so the elapsed time is logged whether the insert succeeded or
                // failed.
                logger.info(String.format("[%d:%d] insertUndoLog cost %d ms",
                    TxcXID.getTransactionId(xid),
                    branchID, txcLog.getRTFromLastPoint()));
            }
        } else {
            // 构造insert语句
            StringBuilder insertSql = new StringBuilder("INSERT INTO ");
            insertSql.append(txcLogTableName);
            insertSql.append("(id, xid, branch_id, rollback_info, ");
            insertSql.append("gmt_create, gmt_modified, status, server)");
            insertSql.append(" VALUES(");
            insertSql.append("?,");
            insertSql.append("?,");
            insertSql.append("?,");
            insertSql.append("empty_blob(),"); // insert empty blob
            insertSql.append("sysdate,");
            insertSql.append("sysdate,");
            insertSql.append(txcLog.getStatus());
            insertSql.append(",?)");

            PreparedStatement pst = null;
            ResultSet rs = null;
            Object blob = null;

            try {
                pst = getTargetConnection().prepareStatement(insertSql.toString());
                // 构造insert语句的参数
                pst.setLong(1, branchID);
                pst.setString(2, xid);
                pst.setLong(3, branchID);
                pst.setString(4, serverAddr);

                // 执行insert语句
                pst.executeUpdate();
                // The insert statement is closed before pst is reused for the select. The finally
                // block therefore closes only the select statement.
                pst.close();

                // Reselecting the new row by its id FOR UPDATE locks it and returns its empty
                // blob, into which the payload is then streamed.
                String sql = "SELECT rollback_info FROM " + txcLogTableName + " WHERE id = " + branchID + " FOR UPDATE";
                pst = getTargetConnection().prepareStatement(sql);
                // 执行sql
                rs = pst.executeQuery();
                if (rs.next()) {
                    // If no row comes back, blob stays null and the reflective call below throws a
                    // NullPointerException, which is rethrown wrapped in SQLException.
                    blob = rs.getBlob(1);
                }

                // 往blob字段中分块写入数据
                OutputStream out = (OutputStream) blob.getClass().getMethod("setBinaryStream", new Class[] { long.class })
                        .invoke(blob, new Object[] { 1L });

                String log = txcLog.encode();
                // These bytes use the platform default charset.
                byte[] bs = log.getBytes();
                // For a 2,500,000-byte log the loop writes 1,000,000 bytes at offset 0 and
                // 1,000,000 at 1,000,000. limit then shrinks to the remaining 500,000, written at
                // 2,000,000, which leaves remain at 0.
                if (bs.length > ORACLE_BLOB_WRITE_LIMIT) {
                    int begin = 0;
                    int remain = bs.length;
                    int limit = ORACLE_BLOB_WRITE_LIMIT;
                    while (remain > 0) {
                        out.write(bs, begin, limit);
                        remain -= limit;
                        begin += limit;
                        limit = remain < limit ? remain : limit;
                    }
                } else {
                    out.write(bs, 0, bs.length);
                }
                out.close();

                if (logger.isDebugEnabled()) {
                    logger.debug(txcLog.getXid());
                    logger.debug("" + txcLog.getBranchId());
                    logger.debug("size:" + txcLog.getInforList().size());
                    for (RollbackInfor info : txcLog.getInforList()) {
                        logger.debug(info.toString());
                    }

                    logger.debug(txcLog.encode());
                }
            } catch (Exception e) {
                logger.error(String.format("%s:%d %s", xid, branchID, txcLog.encode()),
                    TxcErrCode.InsertTxcLogError, e);
                if (e instanceof SQLException) {
                    throw (SQLException) e;
                } else {
                    throw new SQLException(e);
                }
            } finally {
                if (rs != null) {
                    rs.close();
                }

                if (pst != null) {
                    pst.close();
                }

                logger.info(String.format("[%d:%d] insertUndoLog cost %d ms",
                    TxcXID.getTransactionId(xid),
                    branchID, txcLog.getRTFromLastPoint()));
            }
        }
    }

    @Override
    public String getUndoLog(ITxcConnection conn, String sql) throws SQLException, IOException {
        if (StringUtils.isEmpty(sql)) {
            logger.error("", "txc sql is null");
            return null;
        }

        Blob blob = null;
        byte[] bytesInfo = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        try {
            pst = conn.getTargetConnection().prepareStatement(sql);
            rs = pst.executeQuery();
            if (rs.next()) {
                // PostgreSQL and POLARDB_O hold the payload as bytes, which are decoded below as
                // UTF-8 to match how flushUndoLog wrote them. Other types return a Blob.
                if (getDsType() == TxcDbType.POSTGRESQL || getDsType() == TxcDbType.POLARDB_O) {
                    bytesInfo = rs.getBytes("rollback_info");
                } else {
                    blob = rs.getBlob("rollback_info");
                }
            }
        } catch (Exception e) {
            if (e instanceof SQLException) {
                throw (SQLException) e;
            } else {
                throw new SQLException(e);
            }
        } finally {
            if (rs != null) {
                rs.close();
            }

            if (pst != null) {
                pst.close();
            }
        }

        if (getDsType() != TxcDbType.ORACLE) {
            if ((getDsType() == TxcDbType.POSTGRESQL) || (getDsType() == TxcDbType.POLARDB_O)) {
                if (null == bytesInfo || bytesInfo.length <= 0) {
                    return null;
                } else {
                    return new String(bytesInfo, "UTF-8");
                }
            } else {
                // Types other than Oracle, PostgreSQL and POLARDB_O convert the Blob through
                // BlobUtil. Here a missing row leaves blob null, and it is passed as is.
                return BlobUtil.blob2string(blob);
            }
        } else {
            // For Oracle a missing row yields null before any reflection is tried.
            if (blob == null) {
                return null;
            }
            try {
                // The blob is read by reflection after its ResultSet has been closed. Any failure
                // here is thrown as an SQLException, so it is not taken for a missing undo log.
                InputStream in = (InputStream) blob.getClass().getMethod("getBinaryStream", new Class[] {})
                        .invoke(blob);

                String log = BlobUtil.inputStream2String(in);
                in.close();
                return log;
            } catch (Exception e) {
                throw new SQLException(e);
            }
        }
    }
}
