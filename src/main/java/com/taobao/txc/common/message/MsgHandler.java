/*
 * Empty marker interface grouping message handler types; it declares no methods.
 */
package com.taobao.txc.common.message;

public interface MsgHandler {
}
