/*
 * Wraps one SQL string. The constructor classifies it with SqlTypeParser and parses it into an AST
 * only when the type is not SELECT; for SELECT, statement stays null. Callers then read the type,
 * the raw text, and the target table name and alias, which are resolved from the parsed statement
 * by its class. Table lookup accepts only a single table reference and raises SQLException when no
 * name can be found.
 */
package com.taobao.txc.parser.visitor.cobar;

import com.alibaba.txc.parser.ast.expression.primary.Identifier;
import com.alibaba.txc.parser.ast.fragment.tableref.TableRefFactor;
import com.alibaba.txc.parser.ast.fragment.tableref.TableReferences;
import com.alibaba.txc.parser.ast.stmt.SQLStatement;
import com.alibaba.txc.parser.ast.stmt.dml.DMLDeleteStatement;
import com.alibaba.txc.parser.ast.stmt.dml.DMLInsertStatement;
import com.alibaba.txc.parser.ast.stmt.dml.DMLSelectStatement;
import com.alibaba.txc.parser.ast.stmt.dml.DMLSelectUnionStatement;
import com.alibaba.txc.parser.ast.stmt.dml.DMLUpdateStatement;
import com.alibaba.txc.parser.recognizer.SQLParserDelegate;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.parser.struct.SqlType;
import com.taobao.txc.parser.struct.SqlTypeParser;
import com.taobao.txc.parser.visitor.api.ITxcSQLExplain;

import java.sql.SQLException;
import java.util.List;

public class TxcAstNode implements ITxcSQLExplain {

    private static final LoggerWrap logger = LoggerInit.logger;

    private SQLStatement statement;
    private final SqlType type;
    private final String sql;

    /**
     * The timing covers both classification and parsing. Anything over 10 ms is logged at info
     * together with the SQL text.
     */
    public TxcAstNode(String sql) throws SQLException {
        this.sql = sql;
        long start = System.currentTimeMillis();
        type = SqlTypeParser.getSqlType(sql);
        if (type != SqlType.SELECT) {
            statement = SQLParserDelegate.parse(sql);
        }
        long end = System.currentTimeMillis();
        if (end - start > 10) {
            logger.info(String.format("SQL:[%s] parser too slow, cost [%d] ms.", sql, end - start));
        }
    }

    //just use for txcvisitor.
    public SQLStatement getStatement() {
        return this.statement;
    }

    @Override
    public SqlType getSqlType() {
        return type;
    }

    @Override
    public String getInputSql() {
        return sql;
    }

    @Override
    public Boolean isQuerySql() throws SQLException {
        // Query detection relies only on the classified type, so it works even when no AST was
        // built.
        return SqlTypeParser.isQuerySqlType(type);
    }

    @Override
    public String getTableName() throws SQLException {
        return getTableName(getStatement());
    }

    /**
     * Returns null for DELETE and INSERT, and for any statement not handled below, including a
     * UNION. SELECT and UPDATE take the alias of their single table reference and throw
     * SQLException when there is more than one.
     */
    @Override
    public String getTableNameAlias() throws SQLException {
        String alias = null;
        if (statement instanceof DMLDeleteStatement||
            statement instanceof DMLInsertStatement) {
            //OK, then got tableName by getTableName
        } else  if (statement instanceof DMLSelectStatement) {
            DMLSelectStatement dnode = (DMLSelectStatement) statement;
            TableReferences tRefs = dnode.getTables();
            alias = getTableNameAlias(tRefs);
        } else if (statement instanceof DMLUpdateStatement) {
            DMLUpdateStatement dnode = (DMLUpdateStatement) statement;
            TableReferences tRefs = dnode.getTableRefs();
            alias = getTableNameAlias(tRefs);
        }

        return alias;
    }

    /**
     * Dispatches on statement class: DELETE uses the first of its table names, INSERT its target
     * identifier, and SELECT and UPDATE their single table reference. A UNION recurses into its
     * first SELECT. Any other class leaves tableName null, which is logged with the class name and
     * raised as SQLException.
     */
    private String getTableName(SQLStatement statement) throws SQLException {
        String tableName = null;
        if (statement instanceof DMLDeleteStatement) {
            DMLDeleteStatement dnode = (DMLDeleteStatement) statement;
            Identifier id = dnode.getTableNames().get(0);
            tableName = getTableName(id);
        } else if (statement instanceof DMLInsertStatement) {
            DMLInsertStatement dnode = (DMLInsertStatement) statement;
            Identifier id = dnode.getTable();
            tableName = getTableName(id);
        } else if (statement instanceof DMLSelectStatement) {
            DMLSelectStatement dnode = (DMLSelectStatement) statement;
            TableReferences tRefs = dnode.getTables();
            tableName = getTableName(tRefs);
        } else if (statement instanceof DMLUpdateStatement) {
            DMLUpdateStatement dnode = (DMLUpdateStatement) statement;
            TableReferences tRefs = dnode.getTableRefs();
            tableName = getTableName(tRefs);
        } else if (statement instanceof DMLSelectUnionStatement) {
            DMLSelectUnionStatement dnode = (DMLSelectUnionStatement) statement;
            List<DMLSelectStatement> selectStmtList = dnode.getSelectStmtList();
            tableName = getTableName(selectStmtList.get(0));
        }

        if (tableName == null) {
            String errorLog = String.format("getTableName error, %s", statement.getClass().getName());
            logger.error(errorLog, errorLog);
            throw new SQLException(errorLog);
        }

        return tableName;
    }

    /**
     * Rejects anything but a single table reference. It then reads the first entry as a
     * TableRefFactor and returns getIdTextUpUnescape of its table identifier.
     */
    private String getTableName(TableReferences tr) throws SQLException {
        if (!tr.isSingleTable()) {
            throw new SQLException("getTableName error, unsupported complex sql.");
        }

        return ((TableRefFactor) tr.getTableReferenceList().get(0)).getTable().getIdTextUpUnescape();
    }

    /**
     * Uses the same single-table check as getTableName(TableReferences), but returns the entry's
     * alias rather than its name.
     */
    private String getTableNameAlias(TableReferences tr) throws SQLException {
        if (!tr.isSingleTable()) {
            throw new SQLException("getTableName error, unsupported complex sql.");
        }

        return  ((TableRefFactor) tr.getTableReferenceList().get(0)).getAlias();
    }

    /**
     * Builds a dotted, upper-cased path by recursing through parent identifiers. For db.t, the
     * parent db yields "DB", then "." and "T" are added, giving "DB.T". An identifier with no
     * parent yields just its own upper-cased text.
     */
    private String getTableName(Identifier node) throws SQLException {
        String tableName = "";
        Identifier parent = node.getParent();
        if (parent != null) {
            tableName = getTableName(parent);
            tableName += ".";
        }

        return tableName + node.getIdText().toUpperCase();
    }

}
