/*
 * Runs TxcConfigHolder and ConsoleConfig against one config server stub for the whole class, with
 * a temporary cache directory. setUp seeds a watched key and two rule sets, global and vgroup vg.
 * It then fetches the watched key, registers a listener on it and records the time, so that the
 * timed tests can wait until 6.5 s after it. The tests cover single and aggregate values, change
 * notification, and the order of rule lookup.
 */
package com.taobao.txc.common.config;

import com.taobao.txc.stubs.config.ConfigServerStub;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ConsoleConfigTest {

    @ClassRule
    public static TemporaryFolder cacheDir = new TemporaryFolder();

    private static final String GROUP = "TXC_GROUP";
    private static ConfigServerStub stub;
    private static long createdAt;
    /**
     * Contents passed to the listener; copy-on-write, because the test thread reads it while the
     * listener may be adding to it.
     */
    private static final List<String> heard = new CopyOnWriteArrayList<String>();

    @BeforeClass
    public static void setUp() {
        stub = new ConfigServerStub(0).start();
        System.setProperty("txc.configserver.url", stub.getUrl());
        System.setProperty("txc.config.cache.dir", cacheDir.getRoot().getPath());
        stub.put(GROUP, "watched", "v1");
        // Rules hold one key=value per line: the global set has k, txc.degrade.enable and
        // txc.record.limit.error, while vg only sets txc.record.limit.warn.
        stub.put(GROUP, "com.taobao.txc.rules.global", "k=v\ntxc.degrade.enable=true\ntxc.record.limit.error=5");
        stub.put(GROUP, "com.taobao.txc.rules.vg", "txc.record.limit.warn=3");
        // the listener is registered before the first poll (5 s after the client is created)
        createdAt = System.currentTimeMillis();
        assertEquals("v1", TxcConfigHolder.getInstance().getConfig("watched", GROUP));
        TxcConfigHolder.getInstance().addListener("watched", GROUP, new ITxcManagerListener() {
            @Override
            public Executor getExecutor() {
                return null;
            }

            @Override
            public void receiveConfigInfo(String content) {
                heard.add(content);
            }
        });
    }

    @AfterClass
    public static void tearDown() {
        stub.stop();
    }

    /**
     * A value written with putSingle can be read at once through the holder; an unknown key gives
     * null.
     */
    @Test
    public void putSingleThenGetAndAbsentKey() {
        assertTrue(ConsoleConfig.getInstance().putSingle("single", GROUP, "hello"));
        assertEquals("hello", TxcConfigHolder.getInstance().getConfig("single", GROUP));
        assertNull(TxcConfigHolder.getInstance().getConfig("absent", GROUP));
    }

    /**
     * Aggregate members are joined with a newline in the order they were added, a then b; removing
     * a leaves only b's value.
     */
    @Test
    public void aggregateJoinsMembers() throws Exception {
        TxcConfigHolder holder = TxcConfigHolder.getInstance();
        assertTrue(holder.putAggr("aggr", GROUP, "a", "127.0.0.1:1"));
        assertTrue(holder.putAggr("aggr", GROUP, "b", "127.0.0.1:2"));
        assertEquals("127.0.0.1:1\n127.0.0.1:2", holder.getConfig("aggr", GROUP, 5000));
        assertTrue(holder.removeAggr("aggr", GROUP, "a"));
        assertEquals("127.0.0.1:2", holder.getConfig("aggr", GROUP, 5000));
    }

    /**
     * Waits until 6.5 s after createdAt (for example 4.5 s more if 2 s have passed) so the first
     * poll is over. A change to v2 must then be heard within 3 s. Putting the same v2 again must
     * not notify a second time within 1.5 s.
     */
    @Test
    public void listenerHearsChangeOnceWithinOnePoll() throws Exception {
        // the first poll answers v1 with its version: same content as fetched, nobody is told
        Thread.sleep(Math.max(0, createdAt + 6500 - System.currentTimeMillis()));
        assertEquals(0, heard.size());
        stub.put(GROUP, "watched", "v2");
        long start = System.currentTimeMillis();
        while (heard.isEmpty() && System.currentTimeMillis() - start < 3000) {
            Thread.sleep(20);
        }
        assertEquals("[v2]", heard.toString());
        stub.put(GROUP, "watched", "v2");
        Thread.sleep(1500);
        assertEquals("[v2]", heard.toString());
        assertEquals("v2", TxcConfigHolder.getInstance().getConfig("watched", GROUP));
    }

    @Test
    public void rulesVgroupGlobalAndSystemProperty() throws Exception {
        TxcConfigHolder.setGroup("vg");
        TxcConfigHolder holder = TxcConfigHolder.getInstance();
        // k exists only in the global rules, so the lookup for vg falls back to it; once the
        // system property k is set, it wins over both rule sets.
        assertEquals("v", ConsoleConfig.getInstance().getRuleValue("vg", "k"));
        System.setProperty("k", "x");
        assertEquals("x", ConsoleConfig.getInstance().getRuleValue("vg", "k"));
        // The warn limit comes from the vg rules and the error limit from the global rules. No
        // rule sets the connect retry time, so the 100 comes from the holder itself.
        assertEquals(3, holder.getRecordLimitWarn());
        assertEquals(5, holder.getRecordLimitError());
        assertEquals(100, holder.getMaxConnectRetryTime());
        // after the first poll, a key only the global rules hold reaches the callback with the
        // global value, and so does a later global change, past the vgroup cache's placeholder
        Thread.sleep(Math.max(0, createdAt + 6500 - System.currentTimeMillis()));
        final List<String> degrade = new CopyOnWriteArrayList<String>();
        // The callback runs at once with the current global value, true.
        holder.getEnableDegrade(new IConfigCallback() {
            @Override
            public void callback(String content) {
                degrade.add(content);
            }
        });
        assertEquals("[true]", degrade.toString());
        stub.put(GROUP, "com.taobao.txc.rules.global", "k=v\ntxc.degrade.enable=false\ntxc.record.limit.error=5");
        // After the global rules switch txc.degrade.enable to false, waits up to 10 s (100 polls
        // of 100 ms) for the callback to run a second time.
        for (int i = 0; i < 100 && degrade.size() < 2; i++) {
            Thread.sleep(100);
        }
        assertEquals("[true, false]", degrade.toString());
    }
}
