package com.taobao.txc.common.message;

/**
 * Answer to RedressMessage.
 */
public class RedressResultMessage extends AbstractResultMessage {
}
