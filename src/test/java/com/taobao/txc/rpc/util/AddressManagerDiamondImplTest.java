/*
 * Drives AddressManagerDiamondImpl against ConfigServerStub. setUp() points the configuration
 * system properties at the stub and a temporary cache folder, and creates the RpcClient singleton
 * whose group fields the manager fills. The test writes a vgroup mapping and group lists through
 * the stub and TxcConfigHolder, then changes them. The first getAddressList call reports at once,
 * while later changes arrive as pushes, so Watcher records every callback and await() polls until
 * enough have come.
 */
package com.taobao.txc.rpc.util;

import com.taobao.txc.common.config.TxcConfigHolder;
import com.taobao.txc.rpc.impl.RpcClient;
import com.taobao.txc.stubs.config.ConfigServerStub;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;

public class AddressManagerDiamondImplTest {

    /**
     * As a class rule, the folder exists before setUp() runs and is removed after the class.
     */
    @ClassRule
    public static TemporaryFolder cacheDir = new TemporaryFolder();

    private static ConfigServerStub stub;

    @BeforeClass
    public static void setUp() {
        stub = new ConfigServerStub(0).start();
        // Both properties are set before the client and the address manager are created.
        System.setProperty("txc.configserver.url", stub.getUrl());
        System.setProperty("txc.config.cache.dir", cacheDir.getRoot().getPath());
        // the client that asks for addresses; the address manager fills its group fields
        RpcClient.getInstance((ThreadPoolExecutor) Executors.newFixedThreadPool(1));
    }

    @AfterClass
    public static void tearDown() {
        stub.stop();
    }

    private static class Watcher implements AddressWatcher {
        /**
         * Thread-safe list, since pushed callbacks can land while the test reads or clears it.
         */
        final List<String> events = new CopyOnWriteArrayList<String>();

        @Override
        public void onAddressListChanged(List<String> addressList) {
            events.add("list " + addressList);
        }

        @Override
        public void onVipAddressBind(String address, String vipAddress) {
            events.add("vip " + address + "=" + vipAddress);
        }
    }

    /**
     * Polls every 20 ms until size events are in or 10 s pass; on timeout it just returns, and the
     * next assertion fails.
     */
    private static void await(List<String> events, int size) throws InterruptedException {
        long start = System.currentTimeMillis();
        while (events.size() < size && System.currentTimeMillis() - start < 10000) {
            Thread.sleep(20);
        }
    }

    @Test
    public void addressListFromVgroupMappingAndLaterChanges() throws Exception {
        // my_group maps to my_rgroup, which lists two servers; other_rgroup, with one server, is
        // the target of the later move.
        stub.put("TXC_GROUP", "vgroup_mapping_my_group", "my_rgroup");
        TxcConfigHolder holder = TxcConfigHolder.getInstance();
        holder.putAggr("com.taobao.txc.grouplist.my_rgroup", "TXC_GROUP", "127.0.0.1:9001", "127.0.0.1:9001");
        holder.putAggr("com.taobao.txc.grouplist.my_rgroup", "TXC_GROUP", "127.0.0.1:9002", "127.0.0.1:9002");
        stub.put("TXC_GROUP", "com.taobao.txc.grouplist.other_rgroup", "127.0.0.1:9100");

        Watcher watcher = new Watcher();
        new AddressManagerDiamondImpl().getAddressList("my_group", watcher);
        // Each address first gets a vip callback with no vip, then the full list follows; these
        // are asserted without await, so they come during getAddressList.
        assertEquals("[vip 127.0.0.1:9001=null, vip 127.0.0.1:9002=null, list [127.0.0.1:9001, 127.0.0.1:9002]]",
                watcher.events.toString());
        assertEquals("[my_rgroup]", RpcClient.getInstance().rGroupList.toString());
        assertEquals("my_rgroup", RpcClient.getInstance().serverAddressToRGroupMap.get("127.0.0.1:9002"));

        // a server joins: pushed by the long poll
        watcher.events.clear();
        holder.putAggr("com.taobao.txc.grouplist.my_rgroup", "TXC_GROUP", "127.0.0.1:9003", "127.0.0.1:9003");
        // A push repeats the callbacks for the whole group: three vip events, then the list at
        // index 3.
        await(watcher.events, 4);
        assertEquals("list [127.0.0.1:9001, 127.0.0.1:9002, 127.0.0.1:9003]", watcher.events.get(3));

        // the vgroup moves to another real group and back; the watcher follows both moves
        watcher.events.clear();
        stub.put("TXC_GROUP", "vgroup_mapping_my_group", "other_rgroup");
        // Two events: one vip callback for the single server, then its list.
        await(watcher.events, 2);
        assertEquals("[vip 127.0.0.1:9100=null, list [127.0.0.1:9100]]", watcher.events.toString());
        watcher.events.clear();
        stub.put("TXC_GROUP", "vgroup_mapping_my_group", "my_rgroup");
        await(watcher.events, 4);
        assertEquals("list [127.0.0.1:9001, 127.0.0.1:9002, 127.0.0.1:9003]", watcher.events.get(3));
        watcher.events.clear();
        holder.removeAggr("com.taobao.txc.grouplist.my_rgroup", "TXC_GROUP", "127.0.0.1:9001");
        // After 9001 is removed: two vip events, then the list at index 2.
        await(watcher.events, 3);
        assertEquals("list [127.0.0.1:9002, 127.0.0.1:9003]", watcher.events.get(2));
    }
}
