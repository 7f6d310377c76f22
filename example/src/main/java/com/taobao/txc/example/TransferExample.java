/*
 * Runs a two-account transfer twice inside a Spring context and prints both balances around each
 * call: once committing, and once throwing after its updates. Config builds a Hikari pool and
 * resets the table while doing so, wraps the pool in a TxcDataSource that TransferService writes
 * through, and registers a TxcTransactionScanner bean. main reads balances through the raw pool.
 * It also sets the config server property before the context starts.
 */
package com.taobao.txc.example;

import com.taobao.txc.client.TxcTransactionScanner;
import com.taobao.txc.client.aop.annotation.TxcTransaction;
import com.taobao.txc.datasource.cobar.TxcDataSource;
import com.zaxxer.hikari.HikariDataSource;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * A Spring application with one global transaction: TransferService.transfer moves an amount
 * between the two rows of sp_example_account through a TxcDataSource and, when asked, throws
 * after the updates. The TC and config stand-ins must be running (README).
 * System properties: txc.example.jdbc.url, txc.configserver.url.
 */
public class TransferExample {

    static final String GROUP = "my_group";

    /**
     * Read once during class initialisation, so the txc.example.jdbc.url property must be set
     * before TransferExample is first used.
     */
    static final String JDBC_URL = System.getProperty("txc.example.jdbc.url",
            "jdbc:mariadb://127.0.0.1:3307/txc_test?user=txc&password=txc");

    public static class TransferService {
        private final DataSource dataSource;

        public TransferService(DataSource dataSource) {
            this.dataSource = dataSource;
        }

        /**
         * The local commit runs before the fail check, so both updates are already committed when
         * the exception leaves; any undo main expects must come from outside this method.
         */
        @TxcTransaction(timeout = 30000)
        public void transfer(int amount, boolean fail) throws SQLException {
            try (Connection conn = dataSource.getConnection()) {
                // With auto-commit off, both updates commit together at conn.commit; with it on,
                // each executeUpdate would commit alone.
                conn.setAutoCommit(false);
                // With amount 10 and both rows at 100, row 1 goes to 90 and row 2 to 110; no
                // balance check is made.
                addBalance(conn, 1, -amount);
                addBalance(conn, 2, amount);
                conn.commit();
            }
            if (fail) {
                throw new IllegalStateException("transfer failed after the updates, as asked");
            }
        }

        /**
         * The addition happens in SQL, so nothing is read first; the update count is ignored, so
         * an unknown id changes nothing and raises no error.
         */
        private void addBalance(Connection conn, int id, int delta) throws SQLException {
            try (PreparedStatement ps = conn.prepareStatement(
                    "UPDATE sp_example_account SET balance = balance + ? WHERE id = ?")) {
                ps.setInt(1, delta);
                ps.setInt(2, id);
                ps.executeUpdate();
            }
        }
    }

    @Configuration
    public static class Config {
        /**
         * Static, so Spring can create this bean without instantiating Config first.
         */
        @Bean
        public static TxcTransactionScanner txcTransactionScanner() {
            return new TxcTransactionScanner("txc_example", GROUP, 1);
        }

        @Bean(destroyMethod = "close")
        public HikariDataSource pool() throws Exception {
            HikariDataSource pool = new HikariDataSource();
            pool.setJdbcUrl(JDBC_URL);
            pool.setMaximumPoolSize(4);
            // Runs while the pool bean is built, so the tables exist and are reset before any
            // other bean uses them; a failure here aborts startup, and main exits with status 1.
            createTables(pool);
            return pool;
        }

        @Bean
        public TxcDataSource dataSource(HikariDataSource pool) {
            return new TxcDataSource(pool);
        }

        @Bean
        public TransferService transferService(TxcDataSource dataSource) {
            return new TransferService(dataSource);
        }
    }

    /**
     * Creates the undo table and sp_example_account if absent, and sets both rows to 100.
     */
    static void createTables(DataSource ds) throws Exception {
        String ddl;
        try (InputStream in = TransferExample.class.getResourceAsStream("/txc_undo_log.sql")) {
            ddl = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try (Connection conn = ds.getConnection(); Statement st = conn.createStatement()) {
            // Whole-line -- comments are blanked, then the script is split on every ';', so it
            // must hold no ';' inside literals; for example "-- x\nCREATE ..;\n" yields "\nCREATE
            // .." and a blank tail that the check skips.
            for (String sql : ddl.replaceAll("(?m)^\\s*--.*$", "").split(";")) {
                if (!sql.trim().isEmpty()) {
                    st.execute(sql);
                }
            }
            st.execute("CREATE TABLE IF NOT EXISTS sp_example_account (id INT PRIMARY KEY, balance INT NOT NULL)");
            // REPLACE writes 100 to rows 1 and 2 whether or not they exist, so every run starts
            // from 100 and 100.
            try (PreparedStatement ps = conn.prepareStatement("REPLACE INTO sp_example_account (id, balance) VALUES (?, ?)")) {
                for (int id = 1; id <= 2; id++) {
                    ps.setInt(1, id);
                    ps.setInt(2, 100);
                    ps.executeUpdate();
                }
            }
        }
    }

    static Map<Integer, Integer> rows(DataSource ds) throws SQLException {
        Map<Integer, Integer> rows = new LinkedHashMap<Integer, Integer>();
        try (Connection conn = ds.getConnection(); Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT id, balance FROM sp_example_account ORDER BY id")) {
            while (rs.next()) {
                rows.put(rs.getInt(1), rs.getInt(2));
            }
        }
        return rows;
    }

    public static void main(String[] args) {
        if (System.getProperty("txc.configserver.url") == null) {
            System.setProperty("txc.configserver.url", "http://127.0.0.1:8080");
        }
        int status = 0;
        // The client's threads are not daemons, so the JVM ends through System.exit.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(Config.class)) {
            TransferService service = context.getBean(TransferService.class);
            DataSource pool = context.getBean(HikariDataSource.class);
            System.out.println("rows before:             " + rows(pool));
            service.transfer(10, false);
            System.out.println("rows after the commit:   " + rows(pool));
            try {
                service.transfer(10, true);
            } catch (IllegalStateException e) {
                System.out.println("the failing call threw:  " + e.getMessage());
            }
            // If the second transfer is undone, this prints {1=90, 2=110}; if not, it prints
            // {1=80, 2=120}.
            System.out.println("rows after the rollback: " + rows(pool));
        } catch (Throwable t) {
            t.printStackTrace();
            status = 1;
        }
        System.exit(status);
    }
}
