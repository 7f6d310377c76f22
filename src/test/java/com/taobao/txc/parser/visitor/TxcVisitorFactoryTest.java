/*
 * Runs statements through the visitors that TxcVisitorFactory picks, on a live MariaDB table
 * reached through a TxcDataSource. The tests check the before and after images each visitor
 * captures, how those images survive the undo-log encode and decode round trip, and the SQL the
 * visitors rebuild. The tests also check how statements are classified and which statements are
 * rejected. Every test shares one static connection. setUp recreates P_ROW before each test, so
 * every test starts from rows 1:10, 2:20 and 3:30.
 */
package com.taobao.txc.parser.visitor;

import com.taobao.txc.datasource.cobar.TxcDataSource;
import com.taobao.txc.parser.hint.TxcHint;
import com.taobao.txc.parser.struct.RollbackInfor;
import com.taobao.txc.parser.struct.SqlType;
import com.taobao.txc.parser.struct.TxcField;
import com.taobao.txc.parser.struct.TxcLine;
import com.taobao.txc.parser.struct.TxcRuntimeContext;
import com.taobao.txc.parser.struct.TxcTable;
import com.taobao.txc.parser.visitor.api.ITxcSelectVisitor;
import com.taobao.txc.parser.visitor.api.ITxcUpdateVisitor;
import com.taobao.txc.parser.visitor.api.ITxcVisitor;
import com.taobao.txc.parser.visitor.cache.TxcMetaCache;
import com.taobao.txc.parser.visitor.cobar.DefaultVisitor;
import com.taobao.txc.parser.visitor.cobar.InsertDupKeyVisitor;
import com.taobao.txc.resourcemanager.RmRpcClient;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcConnection;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcStatement;
import com.taobao.txc.stubs.config.ConfigServerStub;
import com.zaxxer.hikari.HikariDataSource;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.*;

/**
 * Visitors from TxcVisitorFactory on MariaDB: the front image holds the rows before the write, the
 * rear image the rows after it. Table P_ROW is upper case because the visitors upper-case names.
 */
public class TxcVisitorFactoryTest {

    private static ConfigServerStub config;
    private static HikariDataSource pool;
    /**
     * One TXC-wrapped connection is shared by every test. Its statements are cast to ITxcStatement
     * and the connection itself to ITxcConnection.
     */
    private static Connection conn;

    @BeforeClass
    public static void setUpClass() throws Exception {
        config = new ConfigServerStub(0).start();
        System.setProperty("txc.configserver.url", config.getUrl());
        pool = new HikariDataSource();
        // Setting the txc.test.jdbc.url system property points the tests at another database.
        pool.setJdbcUrl(System.getProperty("txc.test.jdbc.url", "jdbc:mariadb://127.0.0.1:3307/txc_test?user=txc&password=txc"));
        conn = new TxcDataSource(pool).getConnection();
    }

    @AfterClass
    public static void tearDownClass() throws Exception {
        conn.close();
        pool.close();
        config.stop();
    }

    @Before
    public void setUp() throws Exception {
        try (Statement st = conn.createStatement()) {
            // Dropping and recreating the table resets the rows, the unique index on code and the
            // auto-increment counter.
            st.execute("DROP TABLE IF EXISTS P_ROW");
            st.execute("CREATE TABLE P_ROW (id INT AUTO_INCREMENT PRIMARY KEY, code VARCHAR(20) UNIQUE, num INT)");
            st.execute("INSERT INTO P_ROW VALUES (1, 'a', 10), (2, 'b', 20), (3, 'c', 30)");
        }
    }

    /** Runs the statement between the two images as the AT executors do. */
    private static ITxcVisitor run(String sql, Object... params) throws SQLException {
        // The cast to ITxcStatement only works because conn comes from TxcDataSource.
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        ITxcStatement st = (ITxcStatement) ps;
        ITxcVisitor v = TxcVisitorFactory.getSqlVisitor(sql);
        v.setTxcStatement(st);
        // The order matters: the front image must be read before executeUpdate runs, and the rear
        // image after it, or both images would show the same rows.
        v.executeAndGetFrontImage(st);
        ps.executeUpdate();
        v.executeAndGetRearImage(st);
        return v;
    }

    /** "id:num" per line. */
    private static List<String> rows(TxcTable t) {
        List<String> rows = new ArrayList<String>();
        for (TxcLine line : t.getLinesList()) {
            String id = null, num = null;
            for (TxcField f : line.getFieldsList()) {
                // Fields are matched by column name, so the order of columns in the image does not
                // matter. A column missing from the line stays "null" in the output.
                id = f.isKey("id") ? String.valueOf(f.getValue()) : id;
                num = f.isKey("num") ? String.valueOf(f.getValue()) : num;
            }
            rows.add(id + ":" + num);
        }
        return rows;
    }

    @Test
    public void updateImagesAndUndoRoundTrip() throws Exception {
        ITxcVisitor v = run("UPDATE P_ROW SET num = ? WHERE id <= ?", 99, 2);
        assertEquals("[1:10, 2:20]", rows(v.getFrontImage()).toString());
        assertEquals("[1:99, 2:99]", rows(v.getRearImage()).toString());

        TxcRuntimeContext ctx = new TxcRuntimeContext();
        // The visitor is turned into undo-log data, encoded and decoded again. The decoded
        // RollbackInfor must carry the same type, images and primary-key name.
        ctx.addUndoLog(v);
        RollbackInfor info = TxcRuntimeContext.decode(ctx.encode()).getInforList().get(0);
        assertEquals(SqlType.UPDATE, info.getSqlType());
        assertEquals("[1:10, 2:20]", rows(info.getFrontImage()).toString());
        assertEquals("[1:99, 2:99]", rows(info.getRearImage()).toString());
        assertEquals("id", info.getFrontImage().getTableMeta().getPkName());
        // getWhereCondition, given a table image, builds an IN list from that image's primary
        // keys. Here that is rows 1 and 2 of the front image.
        assertEquals(" WHERE id IN (1, 2)", v.getWhereCondition(v.getFrontImage()));
    }

    @Test
    public void deleteWithLimitTakesOnlyTheDeletedRow() throws Exception {
        // ORDER BY id DESC LIMIT 1 removes only row 3. Rows 2 and 3 both match num >= 20, but the
        // front image still holds just the one deleted row.
        ITxcVisitor v = run("DELETE FROM P_ROW WHERE num >= 20 ORDER BY id DESC LIMIT 1");
        assertEquals("[3:30]", rows(v.getFrontImage()).toString());
        // After a delete the rear image is empty.
        assertEquals(0, v.getRearImage().linesNum());
        // a table name in the keyword set is back-quoted in the rebuilt statement, as its columns are
        RmRpcClient.tableKeywords = new HashSet<String>(Arrays.asList("P_ROW"));
        try {
            assertEquals("DELETE FROM `P_ROW` WHERE `P_ROW`.num >= 20 ORDER BY `P_ROW`.id DESC LIMIT 1", v.getUserSql0());
        } finally {
            // tableKeywords is a static field, so it is reset in finally to keep the quoting out
            // of the other tests.
            RmRpcClient.tableKeywords = null;
        }
    }

    @Test
    public void insertTwoRowsWithParameters() throws Exception {
        // the key column not first; bytes inlined as a hex literal
        ITxcVisitor v = run("INSERT INTO P_ROW (code, id, num) VALUES (?, ?, ?), (?, ?, ?)", "x".getBytes(), 7, 70, "y", 8, 80);
        assertEquals(0, v.getFrontImage().linesNum());
        assertEquals("[7:70, 8:80]", rows(v.getRearImage()).toString());
        // Each inserted row yields one primary key, and the six parameters are two rows of three
        // placeholders.
        assertEquals(2, v.getpks().size());
        assertEquals(6, v.getParaCount());
        assertEquals("INSERT INTO P_ROW (P_ROW.code, P_ROW.id, P_ROW.num) VALUES (X'78', 7, 70), ('y', 8, 80)", v.getUserSql0());
    }

    @Test
    public void insertOnDuplicateKeyByPkAndByUniqueKey() throws Exception {
        // The first statement hits row 1 by primary key. The second hits it through the unique
        // code 'a', with parameters bound below.
        for (String sql : new String[] {"INSERT INTO P_ROW (id, code, num) VALUES (1, 'a', 5) ON DUPLICATE KEY UPDATE num = num + 1",
            "INSERT INTO P_ROW (code, num) VALUES (?, ?) ON DUPLICATE KEY UPDATE num = num + 1"}) {
            PreparedStatement ps = conn.prepareStatement(sql);
            if (sql.contains("?")) {
                ps.setString(1, "a");
                ps.setInt(2, 5);
            }
            ITxcStatement st = (ITxcStatement) ps;
            ITxcVisitor v = TxcVisitorFactory.getSqlVisitor(sql);
            assertTrue(v instanceof InsertDupKeyVisitor);
            v.setTxcStatement(st);
            // The lock query is built by hand from the select part, the where part and FOR UPDATE,
            // and the same query is used for both images.
            String select = v.getSelectSql() + v.getWhereCondition(st) + " FOR UPDATE";
            v.setFrontImage(v.executeFront(st, select));
            ps.executeUpdate();
            v.setRearImage(v.executeRear(st, select));
            // Both statements run in one test against the same row. The first raises num from 10
            // to 11, so the second finds 11 and leaves 12.
            int before = sql.contains("?") ? 11 : 10;
            assertEquals("[1:" + before + "]", rows(v.getFrontImage()).toString());
            assertEquals("[1:" + (before + 1) + "]", rows(v.getRearImage()).toString());
        }
    }

    @Test
    public void ruleHintGivesHotDataImageWithoutRear() throws Exception {
        // The TXC_RULE hint carries the expression that rollback would apply. TxcHint.getTxcRule
        // must return it without the hint markers.
        String sql = "/*+TXC_RULE(num = num - 1)*/ UPDATE P_ROW SET num = num + 1 WHERE id = 1 AND code = 'a'";
        assertEquals("num = num - 1", TxcHint.getTxcRule(sql));
        ITxcUpdateVisitor v = (ITxcUpdateVisitor) TxcVisitorFactory.getSqlVisitor(sql);
        ITxcStatement st = (ITxcStatement) conn.prepareStatement(sql);
        v.setTxcStatement(st);
        // Passing true takes the hot-data path. The image holds row 1 with no num value, and the
        // visitor then reports the hot data as resolved.
        assertEquals("[1:null]", rows(v.executeAndGetFrontImage(st, true)).toString());
        assertTrue(v.isHotDataResolved());
        // On the hot-data path there is no rear image, so the undo log carries only the rule.
        assertNull(v.executeAndGetRearImage(st));
        TxcRuntimeContext ctx = new TxcRuntimeContext();
        ctx.addUndoLog(v);
        assertEquals("num = num - 1", TxcRuntimeContext.decode(ctx.encode()).getInforList().get(0).getRollbackRule());
    }

    @Test
    public void selectsAreClassifiedAndRebuilt() throws Exception {
        // The TDDL hint and the "--" line comment are skipped before the statement is classified,
        // so it still counts as a query.
        assertTrue(TxcVisitorFactory.isQuerySql("/*+TDDL({'a':'b'})*/ -- c\n select 1"));
        // The words inside the string literal do not make this INSERT count as a query.
        assertFalse(TxcVisitorFactory.isQuerySql("INSERT INTO P_ROW (code) VALUES ('select for update')"));
        assertFalse(TxcVisitorFactory.isQuerySql("SET NAMES utf8"));
        // Text inside a literal does not turn a plain INSERT into an ON DUPLICATE KEY insert.
        assertEquals(SqlType.INSERT, TxcVisitorFactory.getSqlVisitor("INSERT INTO P_ROW (code) VALUES ('on duplicate key update')")
            .getSQLExplain().getSqlType());
        // A plain SELECT gets DefaultVisitor. Only SELECT ... FOR UPDATE gets a select visitor.
        assertTrue(TxcVisitorFactory.getSqlVisitor("SELECT * FROM P_ROW") instanceof DefaultVisitor);
        assertTrue(TxcVisitorFactory.getSqlVisitor("SELECT id FROM P_ROW WHERE id = 1 FOR UPDATE") instanceof ITxcSelectVisitor);

        String sql = "/*+TXC_RC*/ SELECT id, num FROM P_ROW WHERE num > ?";
        ITxcSelectVisitor v = (ITxcSelectVisitor) TxcVisitorFactory.getSqlVisitor(sql);
        PreparedStatement ps = conn.prepareStatement(sql);
        ps.setInt(1, 15);
        v.setTxcStatement((ITxcStatement) ps);
        // getUserSql0 inlines the bound parameter 15 and qualifies each column with the table
        // name.
        assertEquals("SELECT P_ROW.id, P_ROW.num FROM P_ROW WHERE P_ROW.num > 15", v.getUserSql0());
        TxcTable t = new TxcTable();
        t.setTableMeta(TxcMetaCache.getTableMeta(v, (ITxcConnection) conn));
        // The cast picks the statement overload of getWhereCondition, not the TxcTable overload
        // used in the update test. Rows 2 and 3 are exactly those with num > 15.
        t.addLines((ITxcConnection) conn, v.getSelectSql() + v.getWhereCondition((ITxcStatement) null));
        assertEquals("[2:20, 3:30]", rows(t).toString());
        // getSelectSqlByPK keeps the select list but swaps the original condition for an IN list
        // of the image's keys.
        assertEquals("SELECT P_ROW.id, P_ROW.num FROM P_ROW WHERE id IN (2, 3)", v.getSelectSqlByPK(t));
    }

    @Test
    public void unparseableSqlThrows() {
        // An UPDATE with no assignment, a DELETE with no FROM, DDL and an empty string each have
        // to make getSqlVisitor throw SQLException.
        for (String sql : new String[] {"UPDATE P_ROW SET WHERE id = 1", "DELETE P_ROW", "CREATE TABLE P_X (a INT)", ""}) {
            try {
                TxcVisitorFactory.getSqlVisitor(sql);
                fail(sql);
            } catch (SQLException expected) {
                // expected
            }
        }
    }
}
