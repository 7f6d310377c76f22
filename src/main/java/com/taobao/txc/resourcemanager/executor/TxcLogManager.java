package com.taobao.txc.resourcemanager.executor;

import com.taobao.txc.parser.struct.TxcRuntimeContext;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcConnection;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Access to the undo-log table txc_undo_log.
 */
public class TxcLogManager {
    private static final String TXC_LOG_TABLE = "txc_undo_log";

    public TxcLogManager() {
    }

    /**
     * The TC addresses named by the rows of the undo table; the RM connects to them at start.
     */
    public static Collection<String> getAtServerList(JdbcTemplate template) {
        List<String> servers = new ArrayList<String>();
        // DISTINCT drops repeats and null rows are skipped; an empty table gives an empty list.
        for (String server : template.queryForList("SELECT DISTINCT server FROM " + TXC_LOG_TABLE, String.class)) {
            if (server != null) {
                servers.add(server);
            }
        }
        return servers;
    }

    /**
     * Writes the branch's undo row in the connection's open local transaction.
     */
    public static void flushUndoLog(ITxcConnection conn, TxcRuntimeContext context) throws SQLException {
        conn.flushUndoLog(context, TXC_LOG_TABLE);
    }

    /**
     * Rows for one branch, matched on both xid and branch_id; there may be none, one or several.
     * Elements are Strings, as asked of queryForList.
     */
    public static List<?> getServerList(JdbcTemplate template, String xid, long branchId) {
        return template.queryForList("SELECT server FROM " + TXC_LOG_TABLE + " WHERE xid = ? AND branch_id = ?",
                String.class, xid, branchId);
    }
}
