/*
 * Checks that rollback restores the table after each kind of change. Each test takes images
 * through the TXC connection, changes rows with plain SQL on a separate pool connection, runs an
 * executor built from a RollbackInfor, and compares the whole table as text. The pool and
 * TxcDataSource are shared by all tests and built once in start(), which also creates at_undo, so
 * start() must run before reset(). reset() then refills the two rows and opens a new connection
 * and table meta for each test. sql() and rows() use the pool directly, so the checks see only
 * what reached the database.
 */
package com.taobao.txc.resourcemanager.undo;

import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.message.ResultCode;
import com.taobao.txc.datasource.cobar.TxcDataSource;
import com.taobao.txc.parser.struct.RollbackInfor;
import com.taobao.txc.parser.struct.SqlType;
import com.taobao.txc.parser.struct.TxcTable;
import com.taobao.txc.parser.struct.TxcTableMeta;
import com.taobao.txc.parser.visitor.TxcVisitorFactory;
import com.taobao.txc.parser.visitor.cache.TxcMetaCache;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcConnection;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * The undo executors on MariaDB: images are taken from the table, the rows changed by plain SQL,
 * and each undo must bring the rows back.
 */
public class UndoExcutorTest {
    /**
     * The JDBC URL comes from the txc.test.jdbc.url system property, so a run can point at another
     * MariaDB server; the default is a local server on port 3307.
     */
    private static final String URL = System.getProperty("txc.test.jdbc.url",
            "jdbc:mariadb://127.0.0.1:3307/txc_test?user=txc&password=txc");
    /**
     * The table as rows() prints it right after reset(): id:name:balance for each row, rows in id
     * order, joined by commas.
     */
    private static final String ORIGINAL = "1:a:100,2:b:200";

    /**
     * Plain Hikari pool capped at two connections; sql() and rows() each borrow one only for the
     * length of one statement.
     */
    private static HikariDataSource pool;
    private static TxcDataSource ds;
    /**
     * Opened fresh in reset() and closed in close(), so each test takes its images and runs its
     * undo on its own connection.
     */
    private ITxcConnection conn;
    private TxcTableMeta meta;

    @BeforeClass
    public static void start() throws Exception {
        pool = new HikariDataSource();
        pool.setJdbcUrl(URL);
        pool.setMaximumPoolSize(2);
        // IF NOT EXISTS lets reruns keep the table; its rows are filled before each test, not
        // here.
        sql("CREATE TABLE IF NOT EXISTS at_undo (id INT PRIMARY KEY, name VARCHAR(32), balance INT)");
        ds = new TxcDataSource(pool);
    }

    @AfterClass
    public static void stop() {
        pool.close();
    }

    @Before
    public void reset() throws Exception {
        // Deleting first keeps the two-row insert from failing on duplicate primary keys, so every
        // test starts from ORIGINAL.
        sql("DELETE FROM at_undo");
        sql("INSERT INTO at_undo VALUES (1, 'a', 100), (2, 'b', 200)");
        conn = (ITxcConnection) ds.getConnection();
        // The DELETE text only names the table for the meta lookup; image() attaches this meta to
        // every image.
        meta = TxcMetaCache.getTableMeta(TxcVisitorFactory.getSqlVisitor("DELETE FROM at_undo WHERE id = 1"), conn);
    }

    @After
    public void close() throws Exception {
        conn.close();
    }

    @Test
    public void updateRestoredByPrimaryKey() throws Exception {
        TxcTable front = image("SELECT id, name, balance FROM at_undo WHERE id IN (1, 2)");
        // Both rows change between the two images, so front holds 1:a:100,2:b:200 and rear holds
        // 1:x:0,2:x:0.
        sql("UPDATE at_undo SET name = 'x', balance = 0");
        TxcTable rear = image("SELECT id, name, balance FROM at_undo WHERE id IN (1, 2)");

        // Restoring by key needs one after row per before row.
        try {
            // An after image with one row against a before image with two makes the executor throw
            // a TxcException carrying LOGICERROR.
            undo(SqlType.UPDATE, front, image("SELECT id, name, balance FROM at_undo WHERE id = 1"), null);
            fail("line count change must be refused");
        } catch (TxcException e) {
            assertEquals(ResultCode.LOGICERROR.getValue(), e.getResult());
        }
        // The refused undo changed nothing: both rows still carry the update.
        assertEquals("1:x:0,2:x:0", rows());

        // With matching images, the front values are written back by primary key.
        undo(SqlType.UPDATE, front, rear, null);
        assertEquals(ORIGINAL, rows());
    }

    @Test
    public void deleteRestoredByInsertingLines() throws Exception {
        TxcTable front = image("SELECT id, name, balance FROM at_undo WHERE id = 2");
        sql("DELETE FROM at_undo WHERE id = 2");
        // Undoing a delete inserts the front rows again, so row 2 returns without any after image.
        undo(SqlType.DELETE, front, new TxcTable(), null);
        assertEquals(ORIGINAL, rows());
    }

    @Test
    public void insertRestoredByDeletingPrimaryKeys() throws Exception {
        sql("INSERT INTO at_undo VALUES (3, 'c', 300), (4, 'd', 400)");
        TxcTable rear = image("SELECT id, name, balance FROM at_undo WHERE id IN (3, 4)");
        // Undoing an insert removes the rear rows by key, leaving only rows 1 and 2.
        undo(SqlType.INSERT, new TxcTable(), rear, null);
        assertEquals(ORIGINAL, rows());
    }

    @Test
    public void updateRestoredByRuleKeepsOtherChanges() throws Exception {
        // The before image holds only ids; the rule, not stored values, decides the new balance.
        TxcTable front = image("SELECT id FROM at_undo WHERE id IN (1, 2)");
        sql("UPDATE at_undo SET balance = balance + 10");
        sql("UPDATE at_undo SET balance = balance + 5 WHERE id = 1");
        // Trace: row 1 went 100, 110, 115, and the rule takes 10 off to give 105, so the later +5
        // survives; row 2 went 200, 210, then back to 200.
        undo(SqlType.UPDATE, front, new TxcTable(), "balance = balance - 10");
        assertEquals("1:a:105,2:b:200", rows());
    }

    /**
     * Packs the images and rule into a RollbackInfor with a fixed xid and bid, then rolls back on
     * conn through the executor the factory builds from it.
     */
    private void undo(SqlType type, TxcTable front, TxcTable rear, String rule) throws Exception {
        RollbackInfor info = new RollbackInfor();
        info.setSqlType(type);
        info.setFrontImage(front);
        info.setRearImage(rear);
        info.setRollbackRule(rule);
        info.setXid("127.0.0.1:8091:1");
        info.setBid(1);
        AbstractUndoExcutor.createTxcUndoExcutor(info).rollback(conn);
    }

    /**
     * Builds an image from the rows the select returns on conn, tagged with the at_undo meta and
     * the table name taken from it.
     */
    private TxcTable image(String select) throws Exception {
        TxcTable table = new TxcTable();
        table.setTableMeta(meta);
        table.setTableName(meta.getTableName());
        table.addLines(conn, select);
        return table;
    }

    /**
     * Prints the whole table in id order, in the ORIGINAL format; an empty table prints an empty
     * string.
     */
    private static String rows() throws Exception {
        StringBuilder sb = new StringBuilder();
        try (Connection c = pool.getConnection(); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT id, name, balance FROM at_undo ORDER BY id")) {
            while (rs.next()) {
                sb.append(sb.length() == 0 ? "" : ",").append(rs.getInt(1)).append(':').append(rs.getString(2))
                        .append(':').append(rs.getInt(3));
            }
        }
        return sb.toString();
    }

    /**
     * Runs one statement on a new pool connection; with Hikari's default auto-commit, the change
     * is committed before the method returns.
     */
    private static void sql(String sql) throws Exception {
        try (Connection c = pool.getConnection(); Statement st = c.createStatement()) {
            st.execute(sql);
        }
    }
}
