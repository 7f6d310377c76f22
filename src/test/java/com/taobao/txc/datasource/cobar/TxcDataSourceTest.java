/*
 * Wraps a MariaDB pool in TxcDataSource and runs SQL through it inside global transactions, which
 * one TxcTransaction instance begins, commits and rolls back. Before each test the table is reset
 * to the two rows in ORIGINAL. Results are read through the raw pool, so the checks bypass the
 * wrapper. undoRows counts the txc_undo_log rows for an xid, which shows when undo data is written
 * and when it is removed. If a test fails while a global transaction is still bound,
 * endOpenTransaction rolls it back so the next test starts unbound.
 */
package com.taobao.txc.datasource.cobar;

import com.taobao.txc.client.TxcTransaction;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.stubs.StandIns;
import com.zaxxer.hikari.HikariDataSource;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * A pool wrapped in TxcDataSource, SQL inside global transactions against the TC stand-in.
 */
public class TxcDataSourceTest {
    private static final String URL = System.getProperty("txc.test.jdbc.url",
            "jdbc:mariadb://127.0.0.1:3307/txc_test?user=txc&password=txc");
    /**
     * The format that rows() returns: id:name:balance for each row, comma separated, in id order.
     */
    private static final String ORIGINAL = "1:a:100,2:b:200";

    private static StandIns standIns;
    private static HikariDataSource pool;
    private static TxcDataSource ds;
    private static TxcTransaction tx;

    @BeforeClass
    public static void start() throws Exception {
        standIns = StandIns.start("my_group");
        pool = new HikariDataSource();
        pool.setJdbcUrl(URL);
        pool.setMaximumPoolSize(4);
        try (InputStream in = TxcDataSourceTest.class.getResourceAsStream("/txc_undo_log.sql")) {
            // The whole DDL resource runs as a single statement through sql.
            sql(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        sql("CREATE TABLE IF NOT EXISTS at_account (id INT PRIMARY KEY, name VARCHAR(32) UNIQUE, balance INT)");
        tx = TxcTransaction.getInstance("my_group", "my_group");
        ds = new TxcDataSource(pool);
    }

    @AfterClass
    public static void stop() {
        pool.close();
        standIns.stop();
    }

    @Before
    public void reset() throws Exception {
        sql("DELETE FROM at_account");
        sql("INSERT INTO at_account VALUES (1, 'a', 100), (2, 'b', 200)");
    }

    @After
    public void endOpenTransaction() {
        if (TxcContext.inTxcEnv()) {
            tx.rollback();
        }
    }

    /**
     * The three statements of writeAll, committed in one local transaction, leave a single undo
     * row for the xid. The global commit keeps the writes and removes that row.
     */
    @Test
    public void globalCommitKeepsWritesAndDropsUndoRow() throws Exception {
        tx.begin(60000);
        String xid = TxcContext.getCurrentXid();
        writeAll();
        assertEquals(1, undoRows(xid));
        tx.commit();
        assertEquals("1:a:110,3:c:300", rows());
        assertEquals(0, undoRows(xid));
    }

    /**
     * The rollback must undo all three statements: row 1 goes back to 100, row 2 is restored with
     * 200 rather than 210, and row 3 is removed.
     */
    @Test
    public void globalRollbackRestoresRows() throws Exception {
        tx.begin(60000);
        String xid = TxcContext.getCurrentXid();
        writeAll();
        assertEquals("1:a:110,3:c:300", rows());
        tx.rollback();
        assertEquals(ORIGINAL, rows());
        assertEquals(0, undoRows(xid));
    }

    /**
     * The upsert updates row 1 to 500 and inserts row 4. The global rollback must undo both parts:
     * row 1 back to 100 and row 4 removed.
     */
    @Test
    public void insertOnDuplicateKeyRolledBack() throws Exception {
        tx.begin(60000);
        String xid = TxcContext.getCurrentXid();
        try (Connection c = ds.getConnection(); Statement st = c.createStatement()) {
            c.setAutoCommit(false);
            st.executeUpdate("INSERT INTO at_account (id, name, balance) VALUES (1, 'a', 500), (4, 'd', 400)"
                    + " ON DUPLICATE KEY UPDATE balance = VALUES(balance)");
            c.commit();
        }
        assertEquals("1:a:500,2:b:200,4:d:400", rows());
        tx.rollback();
        assertEquals(ORIGINAL, rows());
        assertEquals(0, undoRows(xid));
    }

    /**
     * With no global transaction bound, the statement on the wrapped data source must take effect
     * and no undo row may mention at_account.
     */
    @Test
    public void outsideGlobalTransactionNoUndo() throws Exception {
        try (Connection c = ds.getConnection(); Statement st = c.createStatement()) {
            assertEquals(1, st.executeUpdate("UPDATE at_account SET balance = 7 WHERE id = 1"));
        }
        assertEquals("1:a:7,2:b:200", rows());
        // rollback_info is converted to utf8mb4 text and lowercased so that LIKE can search it for
        // the table name.
        try (Connection c = pool.getConnection(); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM txc_undo_log"
                     + " WHERE LOWER(CONVERT(rollback_info USING utf8mb4)) LIKE '%at_account%'")) {
            rs.next();
            assertEquals(0, rs.getInt(1));
        }
    }

    /**
     * Both balances +10 in one prepared UPDATE, a third row inserted, row 2 deleted, then the local
     * commit.
     */
    private void writeAll() throws Exception {
        // Traced from ORIGINAL: the UPDATE gives 1:a:110 and 2:b:210, the INSERT adds 3:c:300 and
        // the DELETE removes row 2, leaving 1:a:110,3:c:300.
        try (Connection c = ds.getConnection()) {
            c.setAutoCommit(false);
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE at_account SET balance = balance + ? WHERE id IN (?, ?)")) {
                ps.setInt(1, 10);
                ps.setInt(2, 1);
                ps.setInt(3, 2);
                assertEquals(2, ps.executeUpdate());
            }
            try (Statement st = c.createStatement()) {
                st.executeUpdate("INSERT INTO at_account (id, name, balance) VALUES (3, 'c', 300)");
                st.executeUpdate("DELETE FROM at_account WHERE id = 2");
            }
            c.commit();
        }
    }

    /**
     * Returns an empty string when the table has no rows.
     */
    private static String rows() throws Exception {
        StringBuilder sb = new StringBuilder();
        try (Connection c = pool.getConnection(); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT id, name, balance FROM at_account ORDER BY id")) {
            while (rs.next()) {
                sb.append(sb.length() == 0 ? "" : ",").append(rs.getInt(1)).append(':').append(rs.getString(2))
                        .append(':').append(rs.getInt(3));
            }
        }
        return sb.toString();
    }

    /**
     * Counts the undo rows for one xid through the raw pool; the tests expect 0 once the global
     * commit or rollback has finished.
     */
    private static int undoRows(String xid) throws Exception {
        try (Connection c = pool.getConnection();
             PreparedStatement ps = c.prepareStatement("SELECT COUNT(*) FROM txc_undo_log WHERE xid = ?")) {
            ps.setString(1, xid);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getInt(1);
            }
        }
    }

    /**
     * Runs one statement string on a fresh connection taken from the raw pool.
     */
    private static void sql(String sql) throws Exception {
        try (Connection c = pool.getConnection(); Statement st = c.createStatement()) {
            st.execute(sql);
        }
    }
}
