/*
 * Immutable holder for a parsed INSERT. It stores the pieces as given, returns them from the
 * getters without copying, and passes itself to the visitor's INSERT overload.
 */
package com.alibaba.txc.parser.ast.stmt.dml;

import com.alibaba.txc.parser.ast.expression.Expression;
import com.alibaba.txc.parser.ast.expression.misc.QueryExpression;
import com.alibaba.txc.parser.ast.expression.primary.Identifier;
import com.alibaba.txc.parser.ast.expression.primary.RowExpression;
import com.alibaba.txc.parser.ast.stmt.SQLStatement;
import com.alibaba.txc.parser.util.Pair;
import com.alibaba.txc.parser.visitor.MySQLOutputASTVisitor;
import com.alibaba.txc.parser.visitor.SQLASTVisitor;

import java.util.List;

/**
 * INSERT [mode] [IGNORE] [INTO] tbl [(cols)] VALUES (..),(..) | SELECT .. [ON DUPLICATE KEY UPDATE ..].
 * The column list and the ON DUPLICATE list are null when absent; the row list is null for
 * INSERT .. SELECT and the select null otherwise.
 */
public class DMLInsertStatement implements SQLStatement {

    public enum InsertMode {
        UNDEF, LOW, DELAY, HIGH
    }

    private final InsertMode mode;
    private final boolean ignore;
    private final Identifier table;
    private final List<Identifier> columnNameList;
    /**
     * Each RowExpression is one parenthesised row: VALUES (1,'a'),(2,'b') gives two rows of two
     * expressions each, matched by position to columnNameList when that list is present.
     */
    private final List<RowExpression> rowList;
    /**
     * Typed as QueryExpression, so a DMLSelectStatement fits here.
     */
    private final QueryExpression select;
    /**
     * Each pair is a column and its new value; ON DUPLICATE KEY UPDATE b = VALUES(b) gives b
     * paired with a FunctionExpression for VALUES(b).
     */
    private final List<Pair<Identifier, Expression>> duplicateUpdate;

    public DMLInsertStatement(InsertMode mode, boolean ignore, Identifier table, List<Identifier> columnNameList,
                              List<RowExpression> rowList, QueryExpression select,
                              List<Pair<Identifier, Expression>> duplicateUpdate) {
        this.mode = mode;
        this.ignore = ignore;
        this.table = table;
        this.columnNameList = columnNameList;
        this.rowList = rowList;
        this.select = select;
        this.duplicateUpdate = duplicateUpdate;
    }

    public InsertMode getMode() {
        return mode;
    }

    public boolean isIgnore() {
        return ignore;
    }

    public Identifier getTable() {
        return table;
    }

    public List<Identifier> getColumnNameList() {
        return columnNameList;
    }

    public List<RowExpression> getRowList() {
        return rowList;
    }

    public QueryExpression getSelect() {
        return select;
    }

    public List<Pair<Identifier, Expression>> getDuplicateUpdate() {
        return duplicateUpdate;
    }

    @Override
    public void accept(SQLASTVisitor visitor) {
        visitor.visit(this);
    }

    /**
     * Renders fresh text on each call by running MySQLOutputASTVisitor over this node into a new
     * StringBuilder, so the result is whatever that visitor writes.
     */
    @Override
    public String toString() {
        StringBuilder sql = new StringBuilder();
        accept(new MySQLOutputASTVisitor(sql));
        return sql.toString();
    }
}
