package com.taobao.txc.common.message;

/**
 * Answer to QueryLockMessage; not OK when a row is locked by another transaction.
 */
public class QueryLockResultMessage extends AbstractResultMessage {
}
