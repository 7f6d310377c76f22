package com.taobao.txc.resourcemanager.jdbc.warpper;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcConnection;

import java.sql.SQLException;

/**
 * Where the statement wrappers send every failure: it always throws, as an SQLException unless it
 * is an Error.
 */
public class ExceptionHandler {
    private static final LoggerWrap logger = LoggerInit.logger;

    public static void handleException(ITxcConnection conn, Throwable e) throws SQLException {
        if (logger.isDebugEnabled()) {
            logger.debug("statement failed: " + e);
        }
        // SQLException and Error pass through as they are, keeping their type and SQL state.
        if (e instanceof SQLException) {
            throw (SQLException) e;
        }
        if (e instanceof Error) {
            throw (Error) e;
        }
        // Any other Throwable, checked or runtime, is wrapped with its message and kept as the
        // cause.
        throw new SQLException(e.getMessage(), e);
    }
}
