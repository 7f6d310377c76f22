/*
 * Empty marker interface: implementers gain a type tag but no required methods.
 */
package com.taobao.txc.common.message;

public interface MergeMessage {
}
