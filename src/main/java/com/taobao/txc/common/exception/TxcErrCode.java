/*
 * Enumerates the client's error codes, each pairing a fixed code string with a short English
 * message. Callers read the two public final fields directly, and a TxcException may carry one of
 * these values alongside its own message.
 */
package com.taobao.txc.common.exception;

/**
 * Error codes written in front of error log lines and carried by TxcException.
 */
public enum TxcErrCode {
    /**
     * Codes run from TXC-001 here to TXC-026 at the end, one per constant in declaration order, so
     * a new constant needs the next unused code string; ordinal() is zero-based and matches the
     * code number minus one only while this order holds.
     */
    BeginRtBranch("TXC-001", "begin rt branch error"),
    ConfigSecurityError("TXC-002", "config security error"),
    TxcRuleError("TXC-003", "txc rule error"),
    HttpAccessError("TXC-004", "http access error"),
    HttpDataNotExistError("TXC-005", "http data not exist"),
    DBSQlType("TXC-006", "unsupported sql type"),
    DBUndologNotExist("TXC-007", "undo log table not exist"),
    DiamondGetDbNull("TXC-008", "get db config null"),
    Diagnose("TXC-009", "diagnose"),
    HandleBranchCommit("TXC-010", "handle branch commit error"),
    HandleBranchRollBack("TXC-011", "handle branch rollback error"),
    DiamondAddVgroupListenerError("TXC-012", "add vgroup listener error"),
    VipConfigIncompleteFailed("TXC-013", "vip config incomplete"),
    DiamondGetConfig("TXC-014", "get config error"),
    ExceptionCaught("TXC-015", "exception caught"),
    NetConnect("TXC-016", "net connect error"),
    RegistRM("TXC-017", "register rm error"),
    InitTxcClientError("TXC-018", "init txc client error"),
    InsertTxcLogError("TXC-019", "insert txc log error"),
    InstanceNotFoundInSpringContext("TXC-020", "instance not found in spring context"),
    MTResourceManagerInitError("TXC-021", "mt resource manager init error"),
    MTResourceManagerNotDefined("TXC-022", "mt resource manager not defined"),
    InvalidDbType("TXC-023", "invalid db type"),
    /**
     * RecordLimitError and RecordLimitWarn name the same condition at two severities, each with
     * its own code.
     */
    RecordLimitError("TXC-024", "too many records changed"),
    RecordLimitWarn("TXC-025", "many records changed"),
    UnknownAppError("TXC-026", "unknown app error");

    /**
     * errCode is the "TXC-0nn" string; errMessage is the matching human-readable text.
     */
    public final String errCode;
    public final String errMessage;

    TxcErrCode(String errCode, String errMessage) {
        this.errCode = errCode;
        this.errMessage = errMessage;
    }
}
