/*
 * Marker interface with no members; DeleteVisitor implements it alongside CobarBaseVisitor.
 */
package com.taobao.txc.parser.visitor.api;

public interface ITxcDeleteVisitor extends ITxcVisitor {
}
