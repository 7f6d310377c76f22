/*
 * Holds the ordered list of table references from a FROM or UPDATE clause and offers a
 * single-table test.
 */
package com.alibaba.txc.parser.ast.fragment.tableref;

import com.alibaba.txc.parser.ast.ASTNode;
import com.alibaba.txc.parser.visitor.SQLASTVisitor;

import java.util.List;

/**
 * The comma-separated FROM (or UPDATE) list.
 */
public class TableReferences implements ASTNode {

    private final List<TableReference> tableReferenceList;

    public TableReferences(List<TableReference> tableReferenceList) {
        this.tableReferenceList = tableReferenceList;
    }

    /**
     * True for exactly one table.
     */
    public boolean isSingleTable() {
        // Needs exactly one entry, and it must be a TableRefFactor: an empty list or two tables
        // give false.
        return tableReferenceList.size() == 1 && tableReferenceList.get(0) instanceof TableRefFactor;
    }

    public List<TableReference> getTableReferenceList() {
        return tableReferenceList;
    }

    @Override
    public void accept(SQLASTVisitor visitor) {
        visitor.visit(this);
    }
}
