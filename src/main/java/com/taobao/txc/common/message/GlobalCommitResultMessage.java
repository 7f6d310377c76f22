package com.taobao.txc.common.message;

/**
 * Answer to GlobalCommitMessage, sent once every branch answered.
 */
public class GlobalCommitResultMessage extends AbstractResultMessage {
}
