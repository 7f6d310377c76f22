package com.taobao.txc.common.message;

/**
 * Answer to ReportUdataMessage.
 */
public class ReportUdataResultMessage extends AbstractResultMessage {
}
