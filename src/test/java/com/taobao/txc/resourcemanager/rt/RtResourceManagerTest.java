/*
 * Runs RT mode against MariaDB through a TxcDataSource. An INSERT that fails on its foreign key
 * inside a global transaction returns a count of zero instead of failing the caller. At global
 * commit the INSERT runs again, and the commit status is written to txc_undo_log. On rollback the
 * INSERT is not run again, and if the retry fails the commit reports it. setUp loads the undo-log
 * script and builds the parent and child tables, and every test starts with both tables empty.
 */
package com.taobao.txc.resourcemanager.rt;

import com.taobao.txc.client.TxcTransaction;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.datasource.cobar.TxcDataSource;
import com.taobao.txc.stubs.StandIns;
import com.zaxxer.hikari.HikariDataSource;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * RT mode (txc.rt.mode=true) over MariaDB: an INSERT whose parent row is missing fails, becomes a
 * retry branch, and runs again at global commit.
 */
public class RtResourceManagerTest {
    /**
     * Setting the txc.test.jdbc.url system property points the tests at another database.
     */
    private static final String URL = System.getProperty("txc.test.jdbc.url",
            "jdbc:mariadb://127.0.0.1:3307/txc_test?user=txc&password=txc");
    private static final String INSERT = "INSERT INTO mt_rt_child (id, parent_id) VALUES (1, 7)";

    private static StandIns standIns;
    private static HikariDataSource pool;
    private static TxcDataSource ds;
    private static TxcTransaction tx;

    @BeforeClass
    public static void setUp() throws Exception {
        standIns = StandIns.start("my_group");
        pool = new HikariDataSource();
        pool.setJdbcUrl(URL);
        String ddl;
        try (InputStream in = RtResourceManagerTest.class.getResourceAsStream("/txc_undo_log.sql")) {
            ddl = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Comment lines and semicolons are removed so the script runs through a single
        // Statement.execute. The child table is dropped before the parent because of its foreign
        // key.
        sql(ddl.replaceAll("(?m)^--.*$", "").replace(";", ""),
            "DROP TABLE IF EXISTS mt_rt_child", "DROP TABLE IF EXISTS mt_rt_parent",
            "CREATE TABLE mt_rt_parent (id INT PRIMARY KEY) ENGINE=InnoDB",
            "CREATE TABLE mt_rt_child (id INT PRIMARY KEY, parent_id INT NOT NULL,"
                + " FOREIGN KEY (parent_id) REFERENCES mt_rt_parent (id)) ENGINE=InnoDB");
        ds = new TxcDataSource(pool);
        tx = TxcTransaction.getInstance("mt_rt_app", "my_group", 1, "mt_ak", "mt_sk");
        // RT mode is on for the whole class and is cleared in tearDown.
        System.setProperty("txc.rt.mode", "true");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        System.clearProperty("txc.rt.mode");
        if (pool != null) {
            // Only the journal rows written for this coordinator's address are removed.
            new JdbcTemplate(pool).update("DELETE FROM txc_undo_log WHERE server = ?", standIns.tc().getAddress());
            pool.close();
        }
        if (standIns != null) {
            standIns.stop();
        }
    }

    @Before
    public void clear() throws SQLException {
        // Child rows go first, because the foreign key blocks deleting a parent that still has
        // children.
        sql("DELETE FROM mt_rt_child", "DELETE FROM mt_rt_parent");
    }

    private static void sql(String... sqls) throws SQLException {
        try (Connection conn = pool.getConnection(); Statement st = conn.createStatement()) {
            for (String sql : sqls) {
                st.execute(sql);
            }
        }
    }

    private static String query(String sql) throws SQLException {
        try (Connection conn = pool.getConnection(); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /**
     * Runs INSERT in a global transaction (it fails: no parent 7), then adds the parent.
     */
    private static void failingInsertThenParent() throws SQLException {
        tx.begin(30000);
        try (Connection conn = ds.getConnection(); Statement st = conn.createStatement()) {
            // The count is zero rather than an exception because the failed INSERT was turned into
            // a retry branch.
            assertEquals(0, st.executeUpdate(INSERT));
        }
        // Nothing was written yet, so the child row is absent.
        assertNull(query("SELECT parent_id FROM mt_rt_child WHERE id = 1"));
        // The parent is added outside the global transaction, so the retry at commit can succeed.
        sql("INSERT INTO mt_rt_parent (id) VALUES (7)");
    }

    @Test
    public void failedWriteRunsAgainAtCommitAndJournalIsWritten() throws Exception {
        failingInsertThenParent();
        tx.commit();
        assertEquals("7", query("SELECT parent_id FROM mt_rt_child WHERE id = 1"));
        // The journal row for this coordinator holds status 1 after the commit.
        assertEquals("1", new JdbcTemplate(pool).queryForObject("SELECT status FROM txc_undo_log WHERE server = ?", String.class,
            standIns.tc().getAddress()));
    }

    @Test
    public void failedWriteIsNotRunAtRollback() throws Exception {
        failingInsertThenParent();
        tx.rollback();
        assertNull(query("SELECT parent_id FROM mt_rt_child WHERE id = 1"));
    }

    @Test
    public void retryFailingAgainAtCommitFailsTheCommit() throws Exception {
        // Outside a global transaction beginRtBranch returns null.
        assertNull("no retry branch outside a global transaction",
            RtResourceManager.getRtResourceManager().beginRtBranch(ds, INSERT));
        tx.begin(30000);
        try (Connection conn = ds.getConnection(); Statement st = conn.createStatement()) {
            // No parent is added this time, so the retry at commit fails again.
            assertEquals(0, st.executeUpdate(INSERT));
        }
        try {
            tx.commit();
            fail("the retry failed again, so the commit must report it");
        } catch (TxcException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("rt retry failed"));
        }
        // The failed retry left no child row.
        assertNull(query("SELECT parent_id FROM mt_rt_child WHERE id = 1"));
    }
}
