package com.taobao.txc.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TxcXIDTest {

    @Test
    public void parsesAddressAndTransactionId() {
        // The address is everything before the last ':', and the id is what follows it.
        String xid = "10.0.0.1:8091:123456789012";
        assertEquals("10.0.0.1:8091", TxcXID.getServerAddress(xid));
        assertEquals(123456789012L, TxcXID.getTransactionId(xid));
        assertNull(TxcXID.getServerAddress(null));
        // A negative id survives the round trip, and the xid is address + ":" + id.
        String generated = TxcXID.generateXID(-1);
        assertEquals(-1L, TxcXID.getTransactionId(generated));
        assertEquals(generated, TxcXID.getServerAddress(generated) + ":-1");
    }
}
