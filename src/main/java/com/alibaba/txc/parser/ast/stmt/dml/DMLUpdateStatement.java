/*
 * Immutable syntax-tree node for one UPDATE statement. The constructor stores the four modifier
 * flags, the table list, the SET assignments and the optional WHERE, ORDER BY and LIMIT, and the
 * getters return those same references. MySQLParser.update sets each flag only when it sees the
 * modifier word, or, for COMMIT_ON_SUCCESS and ROLLBACK_ON_FAIL, a matching hint. It passes null
 * for each optional clause that is absent. accept lets a visitor reach this type's own overload.
 */
package com.alibaba.txc.parser.ast.stmt.dml;

import com.alibaba.txc.parser.ast.expression.Expression;
import com.alibaba.txc.parser.ast.expression.primary.Identifier;
import com.alibaba.txc.parser.ast.fragment.Limit;
import com.alibaba.txc.parser.ast.fragment.OrderBy;
import com.alibaba.txc.parser.ast.fragment.tableref.TableReferences;
import com.alibaba.txc.parser.ast.stmt.SQLStatement;
import com.alibaba.txc.parser.util.Pair;
import com.alibaba.txc.parser.visitor.SQLASTVisitor;

import java.util.List;

/**
 * UPDATE [LOW_PRIORITY] [IGNORE] [COMMIT_ON_SUCCESS] [ROLLBACK_ON_FAIL] table_refs SET col = expr, ..
 * [WHERE ..] [ORDER BY ..] [LIMIT ..].
 */
public class DMLUpdateStatement implements SQLStatement {

    private final boolean lowPriority;
    private final boolean ignore;
    private final boolean commitOnSuccess;
    private final boolean rollbackOnFail;
    private final TableReferences tableRefs;
    /**
     * Each pair is a SET target column and its value expression, kept in source order;
     * MySQLParser.update always supplies at least one pair.
     */
    private final List<Pair<Identifier, Expression>> values;
    /**
     * Null when the statement has no WHERE, which means every row of the referenced tables is
     * matched.
     */
    private final Expression where;
    private final OrderBy orderBy;
    /**
     * Null when there is no LIMIT; otherwise the parser builds it with the offset first and the
     * row count second.
     */
    private final Limit limit;

    public DMLUpdateStatement(boolean lowPriority, boolean ignore, boolean commitOnSuccess, boolean rollbackOnFail,
                              TableReferences tableRefs, List<Pair<Identifier, Expression>> values, Expression where,
                              OrderBy orderBy, Limit limit) {
        this.lowPriority = lowPriority;
        this.ignore = ignore;
        this.commitOnSuccess = commitOnSuccess;
        this.rollbackOnFail = rollbackOnFail;
        this.tableRefs = tableRefs;
        this.values = values;
        this.where = where;
        this.orderBy = orderBy;
        this.limit = limit;
    }

    public boolean isLowPriority() {
        return lowPriority;
    }

    public boolean isIgnore() {
        return ignore;
    }

    public boolean isCommitOnSuccess() {
        return commitOnSuccess;
    }

    public boolean isRollbackOnFail() {
        return rollbackOnFail;
    }

    public TableReferences getTableRefs() {
        return tableRefs;
    }

    public List<Pair<Identifier, Expression>> getValues() {
        return values;
    }

    public Expression getWhere() {
        return where;
    }

    public OrderBy getOrderBy() {
        return orderBy;
    }

    public Limit getLimit() {
        return limit;
    }

    @Override
    public void accept(SQLASTVisitor visitor) {
        // Double dispatch: the visitor's static overload for this class is chosen here, so
        // visitors need no instanceof checks.
        visitor.visit(this);
    }
}
