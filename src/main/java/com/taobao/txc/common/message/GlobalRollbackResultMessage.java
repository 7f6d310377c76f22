package com.taobao.txc.common.message;

/**
 * Answer to GlobalRollbackMessage, sent once every branch answered.
 */
public class GlobalRollbackResultMessage extends AbstractResultMessage {
}
