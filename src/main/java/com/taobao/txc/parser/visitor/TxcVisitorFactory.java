package com.taobao.txc.parser.visitor;

import com.taobao.txc.parser.struct.SqlType;
import com.taobao.txc.parser.struct.SqlTypeParser;
import com.taobao.txc.parser.visitor.api.ITxcVisitor;
import com.taobao.txc.parser.visitor.cobar.DefaultVisitor;
import com.taobao.txc.parser.visitor.cobar.DeleteVisitor;
import com.taobao.txc.parser.visitor.cobar.InsertDupKeyVisitor;
import com.taobao.txc.parser.visitor.cobar.InsertVisitor;
import com.taobao.txc.parser.visitor.cobar.SelectVisitor;
import com.taobao.txc.parser.visitor.cobar.TxcAstNode;
import com.taobao.txc.parser.visitor.cobar.UpdateVisitor;

import java.sql.SQLException;

/**
 * Parses one SQL string and picks the visitor for its kind.
 */
public final class TxcVisitorFactory {

    private TxcVisitorFactory() {
    }

    /**
     * True for a SELECT, after any leading comments and hints; false for anything else.
     */
    public static boolean isQuerySql(String sql) throws SQLException {
        try {
            // A parse failure is swallowed, so unparseable SQL counts as not a query.
            return SqlTypeParser.isQuerySqlType(SqlTypeParser.getSqlType(sql));
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * DELETE, INSERT, INSERT .. ON DUPLICATE KEY UPDATE, UPDATE and locking or hinted SELECT get
     * their visitors; a plain SELECT gets the DefaultVisitor. Unparseable SQL throws.
     */
    public static ITxcVisitor getSqlVisitor(String sql) throws SQLException {
        // Parsing happens here, and its SQLException goes to the caller.
        TxcAstNode node = new TxcAstNode(sql);
        SqlType type = node.getSqlType();
        switch (type) {
            case DELETE:
                return new DeleteVisitor(node);
            case INSERT:
                return new InsertVisitor(node);
            case INSERT_ON_DUPLICATE_UPDATE:
                return new InsertDupKeyVisitor(node);
            case UPDATE:
                return new UpdateVisitor(node);
            // Only SELECT_FOR_UPDATE gets a SelectVisitor.
            case SELECT_FOR_UPDATE:
                return new SelectVisitor(node);
            // Every other type, plain SELECT included, gets DefaultVisitor.
            default:
                return new DefaultVisitor(node);
        }
    }
}
