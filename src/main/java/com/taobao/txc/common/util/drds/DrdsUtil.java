/*
 * Reads a data source's version text with SELECT VERSION() and decides from that text whether the
 * database is a DRDS or TDDL instance; callers pass getVersion's result to isDrdsInstance.
 */
package com.taobao.txc.common.util.drds;

import com.taobao.txc.common.exception.TxcException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

/**
 * Tells a distributed (DRDS/TDDL) database from a plain MySQL one by its version text.
 */
public class DrdsUtil {

    public static String getVersion(DataSource dataSource) {
        try (Connection conn = dataSource.getConnection();
             Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT VERSION()")) {
            // Only the first column of the first row is read; an empty result gives null, which
            // isDrdsInstance treats as not DRDS.
            return rs.next() ? rs.getString(1) : null;
        } catch (SQLException e) {
            // Try-with-resources has already closed the result set, statement and connection
            // before this wrap runs.
            throw new TxcException(e);
        }
    }

    public static boolean isDrdsInstance(String version) {
        if (version == null) {
            return false;
        }
        // Upper-casing makes the match case-insensitive, so a version text containing drds in
        // lower case still matches.
        String v = version.toUpperCase();
        return v.contains("TDDL") || v.contains("DRDS");
    }
}
