/*
 * Rebuilds MySQL SELECT text from the parsed statement held by the TxcAstNode given to the
 * constructor, and serves it through ITxcSelectVisitor. thisVisitor picks the SELECT to work on.
 * getBody writes the select list and FROM. Each clause helper returns one clause with its leading
 * separator, or nothing extra when the clause is absent. getUserSql joins all of these in SQL
 * clause order, and getWhereCondition does the same without the body. getSelectSqlByPK pairs the
 * body with a condition built from a table of rows. The image methods run no query and only store
 * a fresh table.
 */
package com.taobao.txc.parser.visitor.cobar;

import com.alibaba.txc.parser.ast.expression.Expression;
import com.alibaba.txc.parser.ast.fragment.GroupBy;
import com.alibaba.txc.parser.ast.fragment.Limit;
import com.alibaba.txc.parser.ast.fragment.OrderBy;
import com.alibaba.txc.parser.ast.fragment.tableref.TableReferences;
import com.alibaba.txc.parser.ast.stmt.SQLStatement;
import com.alibaba.txc.parser.ast.stmt.dml.DMLSelectStatement;
import com.alibaba.txc.parser.ast.stmt.dml.DMLSelectUnionStatement;
import com.alibaba.txc.parser.util.Pair;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.parser.struct.TxcField;
import com.taobao.txc.parser.struct.TxcTable;
import com.taobao.txc.parser.struct.TxcTableMeta;
import com.taobao.txc.parser.visitor.api.ITxcSelectVisitor;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcStatement;

import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class SelectVisitor extends CobarBaseVisitor implements ITxcSelectVisitor {

    private static final LoggerWrap logger= LoggerInit.logger;

    public SelectVisitor(TxcAstNode stmt){
        super(stmt);
    }

    /**
     * Every builder reads its clauses from this result, so no select list or clause of a later
     * UNION branch ever reaches the rebuilt SQL.
     */
    private DMLSelectStatement thisVisitor() {
        SQLStatement statement= ((TxcAstNode) getSQLExplain()).getStatement();
        if (statement instanceof DMLSelectUnionStatement) {
            // only the first select of a union is used
            statement= ((DMLSelectUnionStatement) statement).getSelectStmtList().get(0);
        }

        return (DMLSelectStatement) statement;
    }

    /**
     * 辅助sql处理
     */
    @Override
    public void visit(DMLSelectStatement node) {
    }

    /**
     * 预处理的用户sql
     */
    @Override
    public String getUserSql() throws SQLException {
        // Clauses are appended in the order MySQL requires: body, WHERE, GROUP BY, HAVING, ORDER
        // BY, LIMIT, then the lock suffix. Reordering these steps would yield invalid SQL.
        DMLSelectStatement node=thisVisitor();
        StringBuilder appendable = new StringBuilder();
        appendable.append(getBody(node));
        Expression where=node.getWhere();
        appendable.append(getWhere(where, null));
        GroupBy group=node.getGroup();
        appendable.append(getGroupBy(group));
        Expression having=node.getHaving();
        appendable.append(getHaving(having));
        OrderBy order=node.getOrder();
        appendable.append(getOrderBy(order));
        Limit limit=node.getLimit();
        appendable.append(getLimit(limit));
        appendable.append(fixOption(node));
        // The guard skips building the debug string when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug(appendable.toString());
        }
        return appendable.toString();
    }

    @Override
    public String getUserSql0() throws SQLException {
        // Returns the same text as getUserSql; no separate form is built here.
        return getUserSql();
    }

    /**
     * 获取userSql的Where和之后的条件
     */
    @Override
    public String getWhereCondition(ITxcStatement st){
        // Uses the same clause sequence as getUserSql without the SELECT ... FROM body, so each
        // part begins with its own space, such as " WHERE ...". The st argument is not read.
        DMLSelectStatement node=thisVisitor();
        StringBuilder appendable = new StringBuilder();
        Expression where=node.getWhere();
        appendable.append(getWhere(where, null));
        GroupBy group=node.getGroup();
        appendable.append(getGroupBy(group));
        Expression having=node.getHaving();
        appendable.append(getHaving(having));
        OrderBy order=node.getOrder();
        appendable.append(getOrderBy(order));
        Limit limit=node.getLimit();
        appendable.append(getLimit(limit));
        appendable.append(fixOption(node));
        return appendable.toString();
    }

    /**
     * 获取before image预处理
     */
    @Override
    public TxcTable executeAndGetFrontImage(ITxcStatement st) throws SQLException {
        // No statement is executed and st is not used. The front image is replaced by whatever
        // newTxcTable builds, and that same object is returned.
        setFrontImage(newTxcTable());
        return getFrontImage();
    }

    /**
     * 获取after image预处理
     */
    @Override
    public TxcTable executeAndGetRearImage(ITxcStatement st) throws SQLException {
        // Works like the front image: nothing is executed, and a new table from newTxcTable
        // becomes the rear image and is returned.
        setRearImage(newTxcTable());
        return getRearImage();
    }

    /**
     * Maps the lock mode to the suffix placed after LIMIT: nothing for UNDEF, " FOR UPDATE" or "
     * LOCK IN SHARE MODE". Any other value throws IllegalArgumentException instead of dropping the
     * lock clause.
     */
    String fixOption(DMLSelectStatement node) {
        StringBuilder appendable = getNullSqlAppenderBuilder();
        DMLSelectStatement.SelectOption option=node.getOption();
        switch (option.lockMode) {
        case UNDEF:
            break;
        case FOR_UPDATE:
            appendable.append(" FOR UPDATE");
            break;
        case LOCK_IN_SHARE_MODE:
            appendable.append(" LOCK IN SHARE MODE");
            break;
        default:
            throw new IllegalArgumentException("unknown option for SELECT: "
                    + option);
        }
        return appendable.toString();
    }

    /**
     * The clause helpers share one pattern. The text written by accept(this) is read back from the
     * builder returned by getNullSqlAppenderBuilder, so the visitor's output must land in that
     * builder. A null clause skips both the separator and the visit.
     */
    String getLimit(Limit limit) {
        StringBuilder appendable = getNullSqlAppenderBuilder();
        if (limit != null) {
            appendable.append(' ');
            limit.accept(this);
        }
        return appendable.toString();
    }

    String getOrderBy(OrderBy order) {
        StringBuilder appendable = getNullSqlAppenderBuilder();
        if (order != null) {
            appendable.append(' ');
            order.accept(this);
        }
        return appendable.toString();
    }

    String getHaving(Expression having) {
        StringBuilder appendable = getNullSqlAppenderBuilder();
        if (having != null) {
            // Here the keyword is written before the expression is visited, while the GROUP BY,
            // ORDER BY and LIMIT helpers add only a space before their visit.
            appendable.append(" HAVING ");
            having.accept(this);
        }
        return appendable.toString();
    }

    String getGroupBy(GroupBy group) {
        StringBuilder appendable = getNullSqlAppenderBuilder();
        if (group != null) {
            appendable.append(' ');
            group.accept(this);
        }
        return appendable.toString();
    }

    String getBody(DMLSelectStatement node) throws SQLException{
        StringBuilder appendable = getNullSqlAppenderBuilder();

        // Modifiers follow a fixed order: duplicate handling, HIGH_PRIORITY, STRAIGHT_JOIN, result
        // size, SQL_BUFFER_RESULT, query cache, SQL_CALC_FOUND_ROWS. Each ends with a space so the
        // select list follows directly. ALL writes nothing because it is MySQL's default.
        appendable.append("SELECT ");

        DMLSelectStatement.SelectOption option = node.getOption();
        switch (option.resultDup) {
        case ALL:
            break;
        case DISTINCT:
            appendable.append("DISTINCT ");
            break;
        case DISTINCTROW:
            appendable.append("DISTINCTROW ");
            break;
        default:
            throw new IllegalArgumentException("unknown option for SELECT: "
                    + option);
        }
        if (option.highPriority) {
            appendable.append("HIGH_PRIORITY ");
        }
        if (option.straightJoin) {
            appendable.append("STRAIGHT_JOIN ");
        }

        switch (option.resultSize) {
        case SQL_BIG_RESULT:
            appendable.append("SQL_BIG_RESULT ");
            break;
        case SQL_SMALL_RESULT:
            appendable.append("SQL_SMALL_RESULT ");
            break;
        case UNDEF:
            break;
        default:
            throw new IllegalArgumentException("unknown option for SELECT: "
                    + option);
        }

        if (option.sqlBufferResult) {
            appendable.append("SQL_BUFFER_RESULT ");
        }

        switch (option.queryCache) {
        case SQL_CACHE:
            appendable.append("SQL_CACHE ");
            break;
        case SQL_NO_CACHE:
            appendable.append("SQL_NO_CACHE ");
            break;
        case UNDEF:
            break;
        default:
            throw new IllegalArgumentException("unknown option for SELECT: "
                    + option);
        }

        if (option.sqlCalcFoundRows) {
            appendable.append("SQL_CALC_FOUND_ROWS ");
        }

        boolean isFst = true;
        List<Pair<Expression, String>> exprList = node.getSelectExprList();
        // Items are joined by ", ", with isFst skipping the separator before the first item. A
        // nested SELECT item is wrapped in parentheses, and a non-null alias becomes " AS alias".
        // For example, items (a, "x") and (b, null) give "a AS x, b".
        for (Pair<Expression, String> p: exprList) {
            if (isFst) {
                isFst = false;
            } else {
                appendable.append(", ");
            }

            if (p.getKey() instanceof DMLSelectStatement) {
                appendable.append("(");
            }
            p.getKey().accept(this);
            if (p.getKey() instanceof DMLSelectStatement) {
                appendable.append(")");
            }

            String alias = p.getValue();
            if (alias != null) {
                appendable.append(" AS ").append(alias);
            }
        }

        // FROM 使用解析出的表名
        TableReferences from = node.getTables();
        // The parsed table references are not rebuilt; only the name from getQuotedTableName is
        // written, so any alias given to the table in the original FROM is not carried over. FROM
        // is left out entirely when the statement has no tables.
        if (from != null) {
            appendable.append(" FROM ");
            appendable.append(getQuotedTableName());
        }
        return appendable.toString();
    }

    /**
     * extraWhereCondition is ANDed after the parsed condition, or becomes the whole WHERE when the
     * statement has none. Null or empty adds nothing. For example, a condition visited as id=1
     * with extra v>0 gives " WHERE id=1 AND v>0". The extra text is inserted without parentheses,
     * so any OR terms in it must be bracketed by the caller.
     */
    String getWhere(Expression where, String extraWhereCondition) {

        StringBuilder appendable = getNullSqlAppenderBuilder();
        if (where != null) {
            appendable.append(" WHERE ");
            where.accept(this);
            if (extraWhereCondition != null && !extraWhereCondition.isEmpty()) {
                appendable.append(" AND ");
                appendable.append(extraWhereCondition);
            }
        } else if (extraWhereCondition != null && !extraWhereCondition.isEmpty()) {
            appendable.append(" WHERE ");
            appendable.append(extraWhereCondition);
        }
        return appendable.toString();
    }

    @Override
    public List<List<TxcField>> getpks() throws SQLException {
        // Primary-key lists are not available from this visitor; every call fails with a
        // SQLException.
        throw new SQLException("not supported");
    }

    @Override
    public String getSelectSqlByPK(TxcTable table) throws SQLException {
        // Preconditions are checked in order: a table, table metadata, then a non-empty primary
        // key name. Each missing one raises SQLException before any SQL is built.
        if (table == null) {
            throw new SQLException("table is not exit");
        }

        TxcTableMeta tableMeta = getTableMeta();

        if (tableMeta == null) {
            throw new SQLException("tableMeta is null");
        }

        String pkName = tableMeta.getPkName();
        if (StringUtils.isEmpty(pkName)) {
            throw new SQLException("pkName is null");
        }

        DMLSelectStatement node=thisVisitor();
        StringBuilder sb=new StringBuilder();
        sb.append(getBody(node));

        // With no rows, WHERE 1=0 keeps the select list and FROM valid while matching nothing.
        // Otherwise the condition comes from getWhereCondition(TxcTable), a different overload
        // from getWhereCondition(ITxcStatement) above, which takes the rows.
        if (table.linesNum() != 0) {
            String whereConditionByPK = getWhereCondition(table);
            sb.append(whereConditionByPK);
        } else {
            sb.append(" WHERE 1=0");
        }
        String ret = sb.toString();
        // Logged at info with the current transaction id, for example "[xid:42] [SELECT ...]".
        logger.info(String.format("[xid:%d] [%s]", TxcContext.getTransactionId(), ret));

        return ret;
    }
}
