/*
 * Pairs a table name with its optional alias and hands itself to the visitor's table overload.
 */
package com.alibaba.txc.parser.ast.fragment.tableref;

import com.alibaba.txc.parser.ast.expression.primary.Identifier;
import com.alibaba.txc.parser.visitor.SQLASTVisitor;

/**
 * tbl [[AS] alias]; the alias is kept as written, or null.
 */
public class TableRefFactor implements TableReference {

    /**
     * An Identifier, so for db.t the table node is t with parent db.
     */
    private final Identifier table;
    private final String alias;

    public TableRefFactor(Identifier table, String alias) {
        this.table = table;
        this.alias = alias;
    }

    public Identifier getTable() {
        return table;
    }

    public String getAlias() {
        return alias;
    }

    @Override
    public void accept(SQLASTVisitor visitor) {
        visitor.visit(this);
    }
}
