/*
 * Marker interface adding nothing to ITxcVisitor; ITxcInsertDupKeyVisitor extends it.
 */
package com.taobao.txc.parser.visitor.api;

public interface ITxcInsertVisitor extends ITxcVisitor{
}
