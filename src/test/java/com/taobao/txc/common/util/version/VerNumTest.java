package com.taobao.txc.common.util.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VerNumTest {

    @Test
    public void comparesVersions() {
        assertTrue(new VerNum("1.2.13").greaterThan("1.2.12.1"));
        assertTrue(new VerNum("1.2.12.1").smallerThan("1.3"));
        // The -SNAPSHOT suffix is ignored, so it compares equal to 1.2.13.
        VerNum snapshot = new VerNum("1.2.13-SNAPSHOT");
        assertFalse(snapshot.greaterThan("1.2.13") || snapshot.smallerThan("1.2.13"));
        assertEquals(1021201, VerNum.verNum("1.2.12.1"));
    }
}
