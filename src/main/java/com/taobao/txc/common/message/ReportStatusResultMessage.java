package com.taobao.txc.common.message;

/**
 * Answer to ReportStatusMessage.
 */
public class ReportStatusResultMessage extends AbstractResultMessage {
}
