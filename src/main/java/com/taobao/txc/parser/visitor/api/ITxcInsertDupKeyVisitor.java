/*
 * Marker interface adding nothing to ITxcInsertVisitor; InsertDupKeyVisitor implements it.
 */
package com.taobao.txc.parser.visitor.api;

public interface ITxcInsertDupKeyVisitor extends ITxcInsertVisitor {
}
