package com.alibaba.txc.parser.ast.fragment;

import com.alibaba.txc.parser.ast.ASTNode;
import com.alibaba.txc.parser.ast.expression.Expression;
import com.alibaba.txc.parser.util.Pair;
import com.alibaba.txc.parser.visitor.SQLASTVisitor;

import java.util.List;

/**
 * GROUP BY expr [ASC|DESC], .. [WITH ROLLUP]; each item pairs the expression with "ASC", "DESC" or null as written.
 */
public class GroupBy implements ASTNode {

    private final List<Pair<Expression, String>> itemList;
    private final boolean withRollup;


    /**
     * withRollup is true only when WITH ROLLUP ends the list. Items keep source order; a null
     * direction means none was written.
     */
    public GroupBy(List<Pair<Expression, String>> itemList, boolean withRollup) {
        this.itemList = itemList;
        this.withRollup = withRollup;
    }

    public List<Pair<Expression, String>> getItemList() {
        return itemList;
    }

    public boolean isWithRollup() {
        return withRollup;
    }

    @Override
    public void accept(SQLASTVisitor visitor) {
        visitor.visit(this);
    }
}
