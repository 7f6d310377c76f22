/*
 * Runs the transaction scanner inside a Spring context backed by a MariaDB pool, then checks that
 * calls to @TxcTransaction methods commit, roll back, nest and degrade as the tests expect. setUp
 * must prepare standIns, the pool and the schema before it builds the context, because the
 * dataSource bean wraps the static pool. Each test resets the two sp_account rows through the raw
 * pool and reads them back the same way, so only the proxied service calls go through
 * TxcDataSource. The static USER_DEGRADE flag reaches the scanner through a supplier, and the
 * degrade tests restore both it and the degraded state in finally blocks.
 */
package com.taobao.txc.client.aop;

import com.taobao.txc.client.TxcClientContext;
import com.taobao.txc.client.TxcTransactionScanner;
import com.taobao.txc.client.api.TxcApplicationContext;
import com.taobao.txc.client.aop.annotation.TxcTransaction;
import com.taobao.txc.client.event.TxcClientEvent;
import com.taobao.txc.client.event.TxcClientEventListener;
import com.taobao.txc.client.event.TxcTransactionBeginCheckSuccessEvent;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.datasource.cobar.TxcDataSource;
import com.taobao.txc.stubs.StandIns;
import com.zaxxer.hikari.HikariDataSource;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sql.DataSource;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.aop.framework.autoproxy.BeanNameAutoProxyCreator;
import org.springframework.aop.support.AopUtils;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The scanner in a Spring context over MariaDB, started in deferred mode (initAfterContextComplete)
 * with no MT bean, so the client starts on the context refresh.
 */
public class TxcTransactionScanerTest {
    /**
     * Can be overridden with -Dtxc.test.jdbc.url; the other database tests in this suite use the
     * same default.
     */
    private static final String URL = System.getProperty("txc.test.jdbc.url",
            "jdbc:mariadb://127.0.0.1:3307/txc_test?user=txc&password=txc");

    /**
     * Shared by all tests; set in setUp and released in tearDown in reverse order of creation.
     */
    private static StandIns standIns;
    private static AnnotationConfigApplicationContext context;
    private static HikariDataSource pool;
    /**
     * Read by the scanner through the supplier set in Config.scanner; only
     * userDegradeTurnsTxcOffWhileSet sets it to true, and it clears it again in a finally block.
     */
    private static final AtomicBoolean USER_DEGRADE = new AtomicBoolean(false);

    /**
     * A class with no interface, so the scanner has to proxy it with CGLIB, as the first test
     * asserts.
     */
    public static class AccountService {
        private final DataSource dataSource;

        public AccountService(DataSource dataSource) {
            this.dataSource = dataSource;
        }

        /**
         * Writes both balances in one local transaction and commits it before it checks fail, so a
         * requested failure throws after the data is already committed locally. Only a global
         * rollback can then restore the old values, and that is what the rollback tests detect.
         * Example: setBalances(1, 2, true) leaves 1,2 in the table unless the surrounding global
         * transaction is rolled back.
         */
        @TxcTransaction(timeout = 30000)
        public void setBalances(int first, int second, boolean fail) throws SQLException {
            try (Connection conn = dataSource.getConnection()) {
                conn.setAutoCommit(false);
                for (int id = 1; id <= 2; id++) {
                    try (PreparedStatement ps = conn.prepareStatement("UPDATE sp_account SET balance = ? WHERE id = ?")) {
                        // Row 1 gets first and row 2 gets second.
                        ps.setInt(1, id == 1 ? first : second);
                        ps.setInt(2, id);
                        ps.executeUpdate();
                    }
                }
                conn.commit();
            }
            if (fail) {
                throw new IllegalStateException("asked to fail");
            }
        }
    }

    /**
     * Spring injects the proxied AccountService bean, so each inner call is intercepted as well.
     */
    public static class OuterService {
        private final AccountService inner;

        public OuterService(AccountService inner) {
            this.inner = inner;
        }

        /**
         * The first inner call succeeds with 90,110. The second writes 80,120 and then throws.
         * Both run inside this method's global transaction, so its rollback undoes both calls and
         * the rows go back to 100,100.
         */
        @TxcTransaction
        public void setTwiceThenFail() throws SQLException {
            inner.setBalances(90, 110, false);
            inner.setBalances(80, 120, true);
        }
    }

    /**
     * An interface, so the proxy that firstProxyCreator builds for txProbe is a JDK dynamic proxy
     * rather than CGLIB.
     */
    public interface TxProbe {
        boolean inGlobalTransaction();
    }

    public static class TxProbeImpl implements TxProbe {
        /**
         * Reports whether a global transaction is bound on the calling thread while the annotated
         * method runs; the first test expects true during the call and false after it returns.
         */
        @Override
        @TxcTransaction
        public boolean inGlobalTransaction() {
            return TxcContext.inTxcEnv();
        }
    }

    /**
     * Has no annotated method, so the scanner must leave it unproxied.
     */
    public static class PlainBean {
        public int answer() {
            return 42;
        }
    }

    /**
     * Collects the client events it receives; the list is copy-on-write so the test thread can
     * read it while another thread adds to it.
     */
    public static class Listener implements TxcClientEventListener {
        final List<TxcClientEvent> events = new CopyOnWriteArrayList<TxcClientEvent>();

        @Override
        public void onEvent(TxcClientEvent event) {
            events.add(event);
        }
    }

    /**
     * The dataSource bean reads the static pool, so this configuration works only after setUp has
     * assigned pool.
     */
    @Configuration
    public static class Config {
        /**
         * Static, so Spring can call it without creating a Config instance.
         * setInitAfterContextComplete(true) defers the client start to the context refresh. The
         * supplier returns the current value of USER_DEGRADE each time the scanner calls it.
         */
        @Bean
        public static TxcTransactionScanner scanner() {
            TxcTransactionScanner scanner = new TxcTransactionScanner("sp_app", "my_group", 1);
            scanner.setInitAfterContextComplete(true);
            scanner.setUserDegrade(USER_DEGRADE::get);
            return scanner;
        }

        /**
         * Proxies txProbe (a JDK proxy) before the scanner sees it.
         */
        @Bean
        public static BeanNameAutoProxyCreator firstProxyCreator() {
            BeanNameAutoProxyCreator creator = new BeanNameAutoProxyCreator();
            creator.setOrder(1);
            creator.setBeanNames("txProbe");
            // passAdvice only proceeds, so this proxy adds no behaviour of its own; it just means
            // the scanner meets a bean that is already a JDK proxy.
            creator.setInterceptorNames("passAdvice");
            return creator;
        }

        @Bean
        public MethodInterceptor passAdvice() {
            return MethodInvocation::proceed;
        }

        @Bean
        public TxProbe txProbe() {
            return new TxProbeImpl();
        }

        @Bean
        public TxcDataSource dataSource() {
            return new TxcDataSource(pool);
        }

        /**
         * Receives the TxcDataSource rather than the raw pool, so the service's SQL goes through
         * the wrapper.
         */
        @Bean
        public AccountService accountService(TxcDataSource dataSource) {
            return new AccountService(dataSource);
        }

        @Bean
        public OuterService outerService(AccountService accountService) {
            return new OuterService(accountService);
        }

        @Bean
        public PlainBean plainBean() {
            return new PlainBean();
        }

        @Bean
        public Listener listener() {
            return new Listener();
        }
    }

    /**
     * Order matters here. The global rule txc.degrade.enable=true is put into the standIns config
     * before the context starts the client. The undo log table and sp_account exist before any
     * bean runs SQL.
     */
    @BeforeClass
    public static void setUp() throws Exception {
        standIns = StandIns.start("my_group");
        standIns.config().put("TXC_GROUP", "com.taobao.txc.rules.global", "txc.degrade.enable=true");
        pool = new HikariDataSource();
        pool.setJdbcUrl(URL);
        String ddl;
        try (InputStream in = TxcTransactionScanerTest.class.getResourceAsStream("/txc_undo_log.sql")) {
            ddl = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try (Connection conn = pool.getConnection(); Statement st = conn.createStatement()) {
            // Strips whole-line -- comments (multiline mode anchors ^ and $ at each line), splits
            // on semicolons and skips blank pieces. Example: a comment line, then CREATE A; and a
            // newline, gives the pieces CREATE A and a bare newline, and only the first is
            // executed.
            for (String sql : ddl.replaceAll("(?m)^\\s*--.*$", "").split(";")) {
                if (!sql.trim().isEmpty()) {
                    st.execute(sql);
                }
            }
            st.execute("CREATE TABLE IF NOT EXISTS sp_account (id INT PRIMARY KEY, balance INT NOT NULL)");
        }
        context = new AnnotationConfigApplicationContext(Config.class);
    }

    /**
     * Each field is null-checked because setUp may have failed part way. The context closes before
     * the pool its beans use, and standIns stops last.
     */
    @AfterClass
    public static void tearDown() {
        if (context != null) {
            context.close();
        }
        if (pool != null) {
            pool.close();
        }
        if (standIns != null) {
            standIns.stop();
        }
    }

    /**
     * REPLACE INTO inserts or overwrites rows 1 and 2, so the starting state is the same whatever
     * earlier tests left. It uses the raw pool, outside any global transaction.
     */
    private static void reset(int first, int second) throws SQLException {
        try (Connection conn = pool.getConnection();
             PreparedStatement ps = conn.prepareStatement("REPLACE INTO sp_account (id, balance) VALUES (?, ?)")) {
            for (int id = 1; id <= 2; id++) {
                ps.setInt(1, id);
                ps.setInt(2, id == 1 ? first : second);
                ps.executeUpdate();
            }
        }
    }

    /**
     * Returns the balances in id order, joined by commas, e.g. 100,100; returns an empty string
     * when the table has no rows.
     */
    private static String rows() throws SQLException {
        StringBuilder sb = new StringBuilder();
        try (Connection conn = pool.getConnection(); Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT balance FROM sp_account ORDER BY id")) {
            while (rs.next()) {
                sb.append(sb.length() == 0 ? "" : ",").append(rs.getInt(1));
            }
        }
        return sb.toString();
    }

    /**
     * First checks the proxy kinds: CGLIB for the class bean, a JDK proxy kept for the interface
     * bean, and no proxy for PlainBean. The global binding must exist only during the probe call.
     * A successful call must then leave its values committed.
     */
    @Test
    public void annotatedMethodCommitsAndOnlyAnnotatedBeansAreProxied() throws Exception {
        reset(100, 100);
        AccountService service = context.getBean(AccountService.class);
        assertTrue(AopUtils.isCglibProxy(service));
        assertFalse(AopUtils.isAopProxy(context.getBean(PlainBean.class)));
        TxProbe probe = context.getBean(TxProbe.class);
        assertTrue(AopUtils.isJdkDynamicProxy(probe));
        assertTrue(probe.inGlobalTransaction());
        assertFalse(TxcContext.inTxcEnv());
        service.setBalances(90, 110, false);
        assertEquals("90,110", rows());
    }

    /**
     * The exception thrown after the local commit must reach the caller with its message
     * unchanged, and the global rollback must restore 100,100.
     */
    @Test
    public void annotatedMethodRollsBackAndRethrows() throws Exception {
        reset(100, 100);
        try {
            context.getBean(AccountService.class).setBalances(1, 2, true);
            fail("the exception must reach the caller");
        } catch (IllegalStateException e) {
            assertEquals("asked to fail", e.getMessage());
        }
        assertEquals("100,100", rows());
    }

    /**
     * After the failure, no global transaction may remain bound on the test thread, and the writes
     * of neither inner call may survive.
     */
    @Test
    public void nestedAnnotatedCallsJoinTheOuterTransaction() throws Exception {
        reset(100, 100);
        try {
            context.getBean(OuterService.class).setTwiceThenFail();
            fail();
        } catch (IllegalStateException expected) {
        }
        assertFalse(TxcContext.inTxcEnv());
        assertEquals("100,100", rows());
    }

    /**
     * Used while global transactions are off. The intercepted call just runs the method, so its
     * local commit of 1,2 stays even though the call throws.
     */
    private static void expectFailureWithoutRollback() throws SQLException {
        reset(100, 100);
        try {
            context.getBean(AccountService.class).setBalances(1, 2, true);
            fail();
        } catch (IllegalStateException expected) {
        }
        assertEquals("1,2", rows());
    }

    /**
     * Degrades the client by hand, checks that a failing call is not rolled back, then waits up to
     * 10 s (100 polls of 100 ms) for the client to upgrade itself. Before the upgrade, the
     * listener must have seen exactly 10 begin check success events, with continuous success
     * counts 1 to 10 in order. The finally block clears the degraded state so later tests run with
     * global transactions.
     */
    @Test
    public void degradedClientOnlyProceedsAndProbesUntilAutoUpgrade() throws Exception {
        Listener listener = context.getBean(Listener.class);
        TxcApplicationContext txcContext = TxcClientContext.getTxcApplicationContext();
        assertTrue(txcContext.isTxcAutoDegradeUpgradeEnabled());
        txcContext.setTxcDegraded(true);
        try {
            expectFailureWithoutRollback();
            for (int i = 0; i < 100 && txcContext.isTxcDegraded(); i++) {
                Thread.sleep(100);
            }
            assertFalse("auto upgrade", txcContext.isTxcDegraded());
            assertEquals(10, listener.events.size());
            for (int i = 0; i < 10; i++) {
                TxcClientEvent event = listener.events.get(i);
                assertEquals(i + 1, ((TxcTransactionBeginCheckSuccessEvent) event).getContinuousSuccessCount());
            }
        } finally {
            txcContext.setTxcDegraded(false);
        }
    }

    /**
     * Sets the user degrade flag and waits up to 5 s (50 polls of 100 ms) for the client to report
     * itself disabled, then expects no rollback. After clearing the flag it waits up to 5 s again
     * and requires the client to be enabled, so later tests are unaffected.
     */
    @Test
    public void userDegradeTurnsTxcOffWhileSet() throws Exception {
        USER_DEGRADE.set(true);
        try {
            for (int i = 0; i < 50 && !TxcClientContext.isTxcDisabled(); i++) {
                Thread.sleep(100);
            }
            expectFailureWithoutRollback();
        } finally {
            USER_DEGRADE.set(false);
        }
        for (int i = 0; i < 50 && TxcClientContext.isTxcDisabled(); i++) {
            Thread.sleep(100);
        }
        assertFalse(TxcClientContext.isTxcDisabled());
    }
}
