/*
 * Keeps server addresses in a shared config store, keyed by group. A virtual group name maps to an
 * ordered list of real groups. getAddressList resolves that mapping and fills RpcClient's shared
 * rGroupList. It then watches the first real group's address list through a single
 * MyConfigServerObserver, which looks up each address's vip, optionally retrying, and reports to
 * an AddressWatcher; the caller blocks until the first list has been delivered. A listener on the
 * mapping repeats this whenever the mapping changes, reusing the earlier watcher. publish and
 * unpublish add and remove an address in a group's aggregated list and check the result by reading
 * it back, while fetchAndReverseRGroupByVGroup reverses the real-group order and writes it back.
 */
package com.taobao.txc.rpc.util;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.config.ITxcManagerListener;
import com.taobao.txc.common.config.TxcConfigHolder;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.util.http.HttpSecurity;
import com.taobao.txc.common.util.string.TxcString;
import com.taobao.txc.rpc.impl.RpcClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

import org.apache.commons.lang.StringUtils;

public class AddressManagerDiamondImpl implements AddressManager {

    private static final LoggerWrap logger = LoggerInit.logger;

    /**
     * Prefix of the key whose value lists the real groups behind a vgroup; only the first of them
     * has its address list watched.
     */
    private final String VGROUP_MAPPING_DATAID = "vgroup_mapping_";

    /**
     * Prefix of the key holding a real group's server addresses, written as aggregated entries
     * with one entry per address.
     */
    private final String GROUPLIST_DATAID = "com.taobao.txc.grouplist.";

    private static final String GLOBAL_FORCE_VIP_CHECK_DATAID = "com.taobao.txc.global.vipcheck";

    /**
     * Set in the constructor when the global check key reads "1" or "true" in any case. It makes
     * each server address retry for a vip and fail the change without one.
     */
    private boolean globalForceVipCheck = false;

    /**
     * 配置读取timeout时间
     */
    private static final int TIMEOUT = 5000;
    /**
     * Read timeout for the vgroup mapping and for the watched address list, longer than TIMEOUT.
     */
    private static final int LONGTIMEOUT = 60000;

    /**
     * Addresses this instance has verified as published, each stored as both key and value, so a
     * repeated publish returns early.
     */
    private ConcurrentHashMap<String, String> groupList = new ConcurrentHashMap<String, String>();

    private volatile List<String> serverAddressList = new ArrayList<String>();

    /**
     * The one live listener on the watched address list. Each reload disables, unregisters and
     * replaces it, and a reload given no watcher takes its watcher.
     */
    private MyConfigServerObserver curObserver;

    public AddressManagerDiamondImpl() {
        boolean skipVip = TxcConfigHolder.getSkipVip(false);
        // The global vip check is only looked up when vips are not skipped; otherwise it stays
        // false.
        if (!skipVip) {
            String vipCheckValue = TxcConfigHolder.getInstance().getConfig(GLOBAL_FORCE_VIP_CHECK_DATAID, "TXC_GROUP");
            if (!StringUtils.isEmpty(vipCheckValue)) {
                try {
                    if (vipCheckValue.equals("1") || Boolean.parseBoolean(vipCheckValue)) {
                        globalForceVipCheck = true;
                    }
                } catch (Exception e) {
                }
            }
        }

    }

    /**
     * 根据vgroup获得真实的group，并监听其服务端地址列表
     */
    @Override
    public void getAddressList(String group, AddressWatcher watcher) throws InterruptedException {
        // Runs under the instance lock, which getAddressListFromStorage also takes, so it cannot
        // interleave with a reload started by the mapping listener.
        synchronized (this) {
            try {
                String rGroup = getRGroupByVGroup(group);
                // An absent or empty mapping is an error, because without a real group there is no
                // address list to watch.
                if (rGroup != null && rGroup.length() != 0) {
                    getAddressListFromStorage(rGroup, watcher);
                } else {
                    throw new TxcException("can't fetch real group name from diamond!" + VGROUP_MAPPING_DATAID + group);
                }
            } catch (Exception e) {
                throw TxcException.nestedException(e);
            }
        }
        // Registered after the first load, so later mapping changes reload the list. The listener
        // passes no watcher, so each reload reuses the one held by curObserver.
        TxcConfigHolder.getInstance().addListener(VGROUP_MAPPING_DATAID + group, "TXC_GROUP",
                new ITxcManagerListener() {
                    @Override
                    public Executor getExecutor() {
                        return null;
                    }

                    @Override
                    public void receiveConfigInfo(String rGroup) {
                        synchronized (AddressManagerDiamondImpl.this) {
                            try {
                                logger.info("vgroup mapping changed to:" + rGroup);
                                getAddressListFromStorage(rGroup, null);
                            } catch (InterruptedException e) {
                                logger.error(TxcErrCode.DiamondAddVgroupListenerError, e);
                            }
                        }
                    }
                });
    }

    @Override
    public void publish(String group, String address) {
        // contains checks values, which equal the keys here, so this is a lock-free early exit;
        // the same check is repeated under the lock.
        if (groupList.contains(address)) {
            return;
        }
        // Interned strings are shared across the JVM, so every publish of the same address text,
        // in any instance, is serialized here.
        synchronized (address.intern()) {
            if (groupList.containsKey(address)) {
                return;
            }
            String dataId = GROUPLIST_DATAID + group;

            // Retries every 5 seconds until the store answers; an interrupt keeps its status and
            // ends the publish.
            while (true) {
                try {
                    String content;
                    content = TxcConfigHolder.getInstance().getConfig(dataId, "TXC_GROUP", TIMEOUT);

                    logger.info("content:" + content);
                    break;
                } catch (IOException ioE) {
                    TxcErrCode code = TxcErrCode.DiamondGetConfig;
                    logger.error(code.errCode, code.errMessage, ioE);
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
            logger.info("dataid:" + dataId + ",address:" + address);

            // Adds this address as its own entry in the group's aggregated list.
            TxcConfigHolder.getInstance().putAggr(dataId, "TXC_GROUP", address, address);
            logger.info("write group server to diamond");
            // 重新读取，验证是否发布成功
            for (int tryTimes = 0; tryTimes < 10; ) {

                try {
                    String content = TxcConfigHolder.getInstance().getConfig(dataId, "TXC_GROUP", TIMEOUT);
                    logger.info("new groupList:" + content);
                    // Presence is a substring test on the whole returned content.
                    if (content != null && content.indexOf(address) >= 0) {
                        // Recorded as published once verified, so a failed verification lets a
                        // later publish of this address try again.
                        groupList.put(address, address);
                        break;
                    } else {
                        logger.info("publish again.");
                        TxcConfigHolder.getInstance().putAggr(dataId, "TXC_GROUP", address, address);
                        Thread.sleep(1000);
                        tryTimes++;
                    }
                } catch (Exception e) {
                    TxcErrCode code = TxcErrCode.DiamondGetConfig;
                    logger.error(code.errCode, code.errMessage, e);
                    tryTimes++;
                }
            }
        }
    }

    public List<String> getServerAddressList() {
        return serverAddressList;
    }

    public void setServerAddressList(List<String> serverAddressList) {
        this.serverAddressList = serverAddressList;
    }

    /**
     * Returns the raw mapping value, which getAddressListFromStorage splits into real group names;
     * getAddressList rejects a null or empty result.
     */
    public String getRGroupByVGroup(String vgroupname) throws IOException {
        return TxcConfigHolder.getInstance().getConfig(VGROUP_MAPPING_DATAID + vgroupname, "TXC_GROUP", LONGTIMEOUT);
    }

    /**
     * 把vgroup对应的rGroup列表反转并发布，只做一次，不做循环
     * 
     * @param vgroupname
     */
    public boolean fetchAndReverseRGroupByVGroup(String vgroupname, String changedRGroup, HttpSecurity httpSecurity) {
        // Locks RpcClient's shared list, which getAddressListFromStorage also locks while
        // refilling it, so the reversal always sees a complete list.
        synchronized (RpcClient.getInstance().rGroupList) {
            // With fewer than two real groups there is nothing to switch to.
            if (RpcClient.getInstance().rGroupList.size() < 2) {
                return false;
            }
            // A caller that names the group it saw failing only triggers the reversal while that
            // group is still first. This keeps two callers reacting to the same group from
            // reversing the list back.
            if (changedRGroup != null && !changedRGroup.equals(RpcClient.getInstance().rGroupList.get(0))) {
                return false;
            }
            // Example: [g1, g2, g3] becomes [g3, g2, g1] and is written as "g3\ng2\ng1".
            Collections.reverse(RpcClient.getInstance().rGroupList);
            boolean separatorNeeded = false;
            StringBuilder sb = new StringBuilder();
            for (String s : RpcClient.getInstance().rGroupList) {
                if (separatorNeeded) {
                    sb.append('\n');
                } else {
                    separatorNeeded = true;
                }
                sb.append(s);
            }

            try {
                TxcConfigHolder.getInstance().putSingle(VGROUP_MAPPING_DATAID + vgroupname, "TXC_GROUP", sb.toString(),
                        httpSecurity);
            } catch (Exception e) {
                logger.warn("publish " + VGROUP_MAPPING_DATAID + vgroupname + " to " + sb + " fail.");
                // After a failed write the local list is reversed back, so it still matches the
                // stored order.
                Collections.reverse(RpcClient.getInstance().rGroupList);
                return false;
            }
            // 这行日志不要修改，报警项
            logger.alarm(VGROUP_MAPPING_DATAID + vgroupname + " changed to " + sb);
            return true;
        }
    }

    @Override
    public void unpublish(String group, String address) {
        // The local record is removed first, so a later publish of the same address writes and
        // verifies again instead of returning early.
        logger.info("unpublish address:" + address);
        groupList.remove(address);
        String dataId = GROUPLIST_DATAID + group;
        TxcConfigHolder.getInstance().removeAggr(dataId, "TXC_GROUP", address);
        try {
            // This read-back is only logged; a failure here does not undo the removal.
            logger.info("new groupList:" + TxcConfigHolder.getInstance().getConfig(dataId, "TXC_GROUP", TIMEOUT));
        } catch (IOException ioE) {
            TxcErrCode code = TxcErrCode.DiamondGetConfig;
            logger.error(code.errCode, code.errMessage, ioE);
        }
    }

    /**
     * Loads the real-group list and makes its first group the watched one. It then swaps in a new
     * observer for that group's address list and blocks until the observer has processed the first
     * content.
     */
    public synchronized void getAddressListFromStorage(String rGroup, AddressWatcher watcher) throws InterruptedException {
        // An empty mapping value, or one that yields no groups, leaves all current state
        // untouched, including the existing observer.
        if (StringUtils.isEmpty(rGroup)) {
            return;
        }
        List<String> rGroupList = TxcString.readLineToList(rGroup);
        if (rGroupList == null || rGroupList.size() == 0) {
            return;
        }
        // The shared list is cleared and refilled under its own lock, so
        // fetchAndReverseRGroupByVGroup never sees it half built.
        synchronized (RpcClient.getInstance().rGroupList) {
            RpcClient.getInstance().rGroupList.clear();
            for (int i = 0; i < rGroupList.size(); i++) {
                RpcClient.getInstance().rGroupList.add(rGroupList.get(i));
            }
        }
        // Only the first real group's address list is watched; the other groups just stay in
        // rGroupList, in order.
        String dataId = GROUPLIST_DATAID + rGroupList.get(0);
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        // The old observer is disabled before removal, so a notification already under way is
        // dropped in dataChange; its watcher carries over when the caller passes none.
        if (curObserver != null) {
            watcher = curObserver.watcher;
            curObserver.disable();
            // Removed from the dataId it was registered on, which differs if the first group changed.
            TxcConfigHolder.getInstance().removeListener(curObserver.dataId, "TXC_GROUP", curObserver);
        }
        // Reachable only on a first load with no watcher, because later loads inherit one.
        if (watcher == null) {
            throw new RuntimeException("watcher is null");
        }
        curObserver = new MyConfigServerObserver(countDownLatch, watcher, dataId);
        TxcConfigHolder.getInstance().addListener(dataId, "TXC_GROUP", curObserver);

        String content;
        try {
            content = TxcConfigHolder.getInstance().getConfig(dataId, "TXC_GROUP", LONGTIMEOUT);

            if (content == null) {
                throw new TxcException("grouplist is null, dataId:" + dataId);
            }
            // The initial content goes through the same path as later notifications: it binds
            // vips, informs the watcher and counts the latch down.
            List<String> serverAddressList = curObserver.dataChange(content);
            if (serverAddressList != null) {
                for (String serverAddress : serverAddressList) {
                    // Records each listed server address as belonging to the first real group.
                    RpcClient.getInstance().serverAddressToRGroupMap.put(serverAddress, rGroupList.get(0));
                }
            }

        } catch (IOException e) {
            logger.error(TxcErrCode.DiamondGetConfig, e);
            throw TxcException.nestedException(e);
        }

        // The initial content above has released this wait by now.
        countDownLatch.await();
    }

    /**
     * Listener on one group's address list. It holds the latch to release on the first data, the
     * watcher to notify and its own dataId, so it can be unregistered later.
     */
    private class MyConfigServerObserver implements ITxcManagerListener {
        private CountDownLatch countDownLatch;
        private AddressWatcher watcher;
        private String dataId;
        /**
         * Once set, every later dataChange returns null without touching the watcher.
         */
        private boolean disable = false;

        private MyConfigServerObserver(CountDownLatch countDownLatch, AddressWatcher watcher, String dataId) {
            this.countDownLatch = countDownLatch;
            this.watcher = watcher;
            this.dataId = dataId;
        }

        /**
         * Synchronized with disable(), so disabling waits for a change in progress and ignores all
         * later ones.
         */
        private synchronized List<String> dataChange(String data) {
            if (disable) {
                return null;
            }
            List<String> serverAddressList = TxcString.readLineToList(data);
            if (serverAddressList != null) {

                for (String serverAddress : serverAddressList) {
                    String vipAddress = null;

                    String vipAddressDataId = null;
                    // -1 means no retry budget yet. It only becomes 50 when the global vip check
                    // is on; otherwise the do-while runs once.
                    int retry = -1;
                    do {
                        try {
                            vipAddressDataId = TxcString.toServerAddressVipDataId(serverAddress);
                            vipAddress = TxcConfigHolder.getInstance().getConfig(vipAddressDataId, "TXC_GROUP", TIMEOUT);
                            logger.info(vipAddressDataId + "=" + vipAddress);
                            if (vipAddress != null) {
                                // Finding a plain vip marks vips as skippable.
                                TxcConfigHolder.getInstance().setVipCanBeSkipped(true);
                            }
                            vipAddressDataId = TxcString.toServerAddressVipVPCDataId(serverAddress);
                            String vipVPCAddress = TxcConfigHolder.getInstance().getConfig(vipAddressDataId, "TXC_GROUP",
                                    TIMEOUT);
                            logger.info(vipAddressDataId + "=" + vipVPCAddress);
                            if (vipVPCAddress != null) {
                                // A VPC vip, read second, overrides the plain one and marks vips
                                // as not skippable.
                                TxcConfigHolder.getInstance().setVipCanBeSkipped(false);
                                vipAddress = vipVPCAddress;
                            }
                            if (vipAddress != null) {
                                break;
                            }
                            // With the check on, a lookup that finds neither vip, or fails, uses
                            // up one of 50 attempts, each followed by a 500 ms sleep. That is
                            // about 25 seconds in all before giving up.
                            if (globalForceVipCheck) {
                                if (retry == -1) {
                                    retry = 50;
                                }
                                retry--;
                                logger.info(String.format("get vip retry:%s", serverAddress));

                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                }
                            }
                        } catch (IOException e) {
                            logger.error(TxcErrCode.DiamondGetConfig.errCode, String.format("get vip failed:%s",
                                    serverAddress));
                            if (globalForceVipCheck) {
                                if (retry == -1) {
                                    retry = 50;
                                }
                                retry--;
                                logger.info(String.format("get vip retry:%s", serverAddress));
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e1) {
                                }
                            }
                        }
                    } while (retry > 0);
                    // Under the global check, a server still without a vip aborts the whole
                    // change. An alert is sent, and the exception leaves the watcher without a
                    // list update and the latch not counted down.
                    if (globalForceVipCheck && vipAddress == null) {
                        String errorMsg = String.format("vip address not available [%s]", serverAddress);
                        TxcConfigHolder.getInstance().sendAlertWithDelay(RpcClient.getVgroup(),
                                errorMsg, 10, RpcClient.getHttpSecurity());
                        logger.error(TxcErrCode.VipConfigIncompleteFailed.errCode, errorMsg);
                        throw new TxcException(errorMsg);
                    }
                    // Without the global check, vipAddress may be null here.
                    watcher.onVipAddressBind(serverAddress, vipAddress);

                }
                // The watcher receives the whole list only after every address has been bound.
                watcher.onAddressListChanged(serverAddressList);
            }
            // Only the first completed change releases the waiting load; later ones find the count
            // already at zero.
            if (countDownLatch.getCount() > 0) {
                countDownLatch.countDown();
            }
            return serverAddressList;
        }

        private synchronized void disable() {
            disable = true;
        }

        @Override
        public Executor getExecutor() {
            return null;
        }

        @Override
        public void receiveConfigInfo(String content) {
            // Store notifications go straight to dataChange and drop its result, so they never
            // update serverAddressToRGroupMap.
            dataChange(content);
        }
    }
}
