/*
 * Wraps two slf4j loggers: the named one for ordinary messages and a fixed one for analyze
 * records. The error-code overloads put the code in square brackets before the text, and alarm
 * uses the same form with ALARM at error level.
 */
package com.taobao.txc.common;

import com.taobao.txc.common.exception.TxcErrCode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The client's logger over slf4j ({} placeholders). The error overloads take an error code first;
 * analyze records go to a second logger named "txc.analyze" as one comma-separated line.
 */
public class LoggerWrap {
    private final Logger log;
    private final Logger analyzeLog;

    public LoggerWrap(String name) {
        this.log = LoggerFactory.getLogger(name);
        // Every LoggerWrap writes analyze records to this same logger, whatever name it was
        // created with.
        this.analyzeLog = LoggerFactory.getLogger("txc.analyze");
    }

    public boolean isDebugEnabled() {
        return log.isDebugEnabled();
    }

    public boolean isInfoEnabled() {
        return log.isInfoEnabled();
    }

    public boolean isAnalyzeEnabled() {
        // Checks the analyze logger's info level, not the main logger's.
        return analyzeLog.isInfoEnabled();
    }

    public void debug(String msg) {
        log.debug(msg);
    }

    public void debug(String fmt, Object... args) {
        log.debug(fmt, args);
    }

    public void info(String msg) {
        log.info(msg);
    }

    public void info(String fmt, Object... args) {
        log.info(fmt, args);
    }

    public void warn(String msg) {
        log.warn(msg);
    }

    public void warn(String msg, Throwable t) {
        log.warn(msg, t);
    }

    public void warn(String errCode, String msg) {
        log.warn("[{}] {}", errCode, msg);
    }

    public void error(String errCode, String msg) {
        log.error("[{}] {}", errCode, msg);
    }

    public void error(String errCode, String msg, Throwable t) {
        // slf4j treats a Throwable left over after the placeholders as the exception, so its stack
        // trace is logged instead of being put into the text.
        log.error("[{}] {}", errCode, msg, t);
    }

    public void error(TxcErrCode errCode, Throwable t) {
        // The text logged is the code's own errMessage.
        log.error("[{}] {}", errCode.errCode, errCode.errMessage, t);
    }

    public void error(String msg, TxcErrCode errCode, Throwable t) {
        error(errCode.errCode, msg, t);
    }

    public void alarm(String msg) {
        log.error("[ALARM] {}", msg);
    }

    public void analyze(String type, Object... fields) {
        // Returns before any string is built, so disabled analyze logging costs no concatenation.
        if (!analyzeLog.isInfoEnabled()) {
            return;
        }
        StringBuilder sb = new StringBuilder(type);
        for (Object f : fields) {
            // For example, analyze("commit", 42, 5) logs commit,42,5, and a null field prints as
            // null.
            sb.append(',').append(f);
        }
        analyzeLog.info(sb.toString());
    }
}
