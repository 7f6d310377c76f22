// Stand-in for the outside servers a client needs: starts the console config stand-in and the
// transaction coordinator stand-in, and maps each vgroup to the coordinator.
package com.taobao.txc.stubs;

import com.taobao.txc.stubs.config.ConfigServerStub;
import com.taobao.txc.stubs.tc.TcServerStub;

/**
 * Ports from -Dtxc.configserver.port and -Dtxc.tc.port (0 = ephemeral). Sets txc.configserver.url,
 * and for each vgroup vg puts vgroup_mapping_vg = vg_rgroup and com.taobao.txc.grouplist.vg_rgroup
 * = the coordinator's address, both in group TXC_GROUP.
 */
public class StandIns {

    private final ConfigServerStub config;
    private final TcServerStub tc;

    private StandIns(ConfigServerStub config, TcServerStub tc) {
        this.config = config;
        this.tc = tc;
    }

    public static StandIns start(String... vgroups) {
        ConfigServerStub config = new ConfigServerStub(Integer.getInteger("txc.configserver.port", 0)).start();
        System.setProperty("txc.configserver.url", config.getUrl());
        TcServerStub tc = new TcServerStub(Integer.getInteger("txc.tc.port", 0)).start();
        for (String vgroup : vgroups) {
            config.put("TXC_GROUP", "vgroup_mapping_" + vgroup, vgroup + "_rgroup");
            config.put("TXC_GROUP", "com.taobao.txc.grouplist." + vgroup + "_rgroup", tc.getAddress());
        }
        return new StandIns(config, tc);
    }

    public ConfigServerStub config() {
        return config;
    }

    public TcServerStub tc() {
        return tc;
    }

    public void stop() {
        tc.stop();
        config.stop();
    }

    /**
     * Starts both for the vgroups given as arguments (default txc_test_group) and blocks.
     */
    public static void main(String[] args) throws InterruptedException {
        StandIns standIns = start(args.length == 0 ? new String[] {"txc_test_group"} : args);
        System.out.println("config stand-in " + standIns.config().getUrl() + ", TC stand-in " + standIns.tc().getAddress());
        Thread.currentThread().join();
    }
}
