/*
 * Builds an old_undo_log table from the undo log DDL resource, with the table name replaced, and
 * fills it with two rows of different ages to test TxcConnection.cleanOldUndoLog. With a limit of
 * 7 days, the row from 10 days ago is deleted and the row from 2 days ago is kept, so the call
 * returns 1 and only id 2 remains. A second call, made after the table is dropped, must throw and
 * must leave the target connection's auto-commit setting as it was.
 */
package com.taobao.txc.datasource.cobar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.zaxxer.hikari.HikariDataSource;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import org.junit.Test;

public class TxcConnectionTest {
    private static final String URL = System.getProperty("txc.test.jdbc.url",
            "jdbc:mariadb://127.0.0.1:3307/txc_test?user=txc&password=txc");

    @Test
    public void cleanOldUndoLogDeletesRowsOlderThanDays() throws Exception {
        try (HikariDataSource pool = new HikariDataSource()) {
            pool.setJdbcUrl(URL);
            String ddl;
            try (InputStream in = getClass().getResourceAsStream("/txc_undo_log.sql")) {
                ddl = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("txc_undo_log", "old_undo_log");
            }
            try (Connection c = pool.getConnection(); Statement st = c.createStatement()) {
                // The resource runs as one statement here, with no comment stripping or splitting.
                st.execute(ddl);
                // Empties the table in case it survived an earlier run that failed before the
                // DROP.
                st.execute("DELETE FROM old_undo_log");
                // The two rows share NOW() in the fifth value and differ in the sixth, 10 and 2
                // days back, which decides which one the 7-day cleanup removes.
                st.execute("INSERT INTO old_undo_log VALUES (1, 'x:1:1', 1, 'a', NOW(), NOW() - INTERVAL 10 DAY, 0, 's'),"
                        + " (2, 'x:1:2', 2, 'b', NOW(), NOW() - INTERVAL 2 DAY, 0, 's')");
            }
            TxcDataSource ds = new TxcDataSource(pool);
            try (TxcConnection conn = new TxcConnection(pool.getConnection(), ds)) {
                assertEquals(1, conn.cleanOldUndoLog("old_undo_log", 7, 100));
            }
            try (Connection c = pool.getConnection(); Statement st = c.createStatement();
                 ResultSet rs = st.executeQuery("SELECT GROUP_CONCAT(id) FROM old_undo_log")) {
                rs.next();
                assertEquals("2", rs.getString(1));
                st.execute("DROP TABLE old_undo_log");
            }
            // a failing delete leaves the connection in the mode it had
            try (TxcConnection conn = new TxcConnection(pool.getConnection(), ds)) {
                // Auto-commit is turned off first, so the catch block can tell whether the failed
                // delete restored it.
                conn.getTargetConnection().setAutoCommit(false);
                try {
                    conn.cleanOldUndoLog("old_undo_log", 7, 100);
                    fail("the table is gone");
                } catch (SQLException expected) {
                    assertFalse(conn.getTargetConnection().getAutoCommit());
                }
            }
        }
    }
}
