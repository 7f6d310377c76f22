/*
 * Checks that TddlHint can put a TXC_XID entry inside a TDDL comment hint, read it back, take it
 * out, and strip the whole hint. A statement with no hint gets a new hint that holds only the xid.
 */
package com.taobao.txc.parser.hint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TddlHintTest {

    @Test
    public void addsGetsAndRemovesXid() {
        String sql = "/*+TDDL({'type':'direct','dbid':'G1'})*/ update t set a=1";
        String withXid = TddlHint.addTxcXid("127.0.0.1:8091:7", sql);
        assertEquals("/*+TDDL({'type':'direct','dbid':'G1','TXC_XID':'127.0.0.1:8091:7'})*/ update t set a=1", withXid);
        assertEquals("127.0.0.1:8091:7", TddlHint.getTxcXid(withXid));
        assertEquals(sql, TddlHint.removeTxcXid(withXid));
        assertEquals("update t set a=1", TddlHint.removeTddlHint(withXid));

        // With no hint to extend, addTxcXid prepends a new one. removeTxcXid then drops that whole
        // hint rather than leaving an empty one behind.
        String plain = TddlHint.addTxcXid("127.0.0.1:8091:8", "select 1");
        assertEquals("/*+TDDL({'TXC_XID':'127.0.0.1:8091:8'})*/ select 1", plain);
        assertEquals("select 1", TddlHint.removeTxcXid(plain));
        assertNull(TddlHint.getTxcXid("select 1"));
    }
}
