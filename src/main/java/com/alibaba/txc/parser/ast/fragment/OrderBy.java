package com.alibaba.txc.parser.ast.fragment;

import com.alibaba.txc.parser.ast.ASTNode;
import com.alibaba.txc.parser.ast.expression.Expression;
import com.alibaba.txc.parser.util.Pair;
import com.alibaba.txc.parser.visitor.SQLASTVisitor;

import java.util.List;

/**
 * ORDER BY expr [ASC|DESC], ..; each item pairs the expression with "ASC", "DESC" or null as written.
 */
public class OrderBy implements ASTNode {

    private final List<Pair<Expression, String>> itemList;

    /**
     * Items keep source order, which sets sort precedence; a null direction means none was
     * written, which SQL treats as ascending.
     */
    public OrderBy(List<Pair<Expression, String>> itemList) {
        this.itemList = itemList;
    }

    public List<Pair<Expression, String>> getItemList() {
        return itemList;
    }

    @Override
    public void accept(SQLASTVisitor visitor) {
        visitor.visit(this);
    }
}
