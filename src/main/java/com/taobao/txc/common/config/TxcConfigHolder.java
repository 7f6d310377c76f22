/*
 * Routes every config read, write and listener registration to one ConsoleConfig client: the one
 * DiamondUtil holds if it has been created, otherwise ConsoleConfig's own instance. Rule lookups
 * that take no vgroup use the static group set through setGroup. It also keeps a two-way map
 * between server addresses and VIPs, and a flag saying whether VIPs may be bypassed.
 */
package com.taobao.txc.common.config;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.util.http.HttpSecurity;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;

/**
 * The facade every class reads its configuration through: the ConsoleConfig client chosen by
 * setConsoleConfig or DiamondUtil, the rules of the default vgroup and the VIP address mapping.
 */
public class TxcConfigHolder {

    private static final LoggerWrap logger = LoggerInit.logger;

    private static final String SKIP_VIP_PROPERTY = "txc.skip.vip";
    private static final String DEGRADE_ENABLE_KEY = "txc.degrade.enable";
    private static final String CLUSTER_SWITCH_ENABLE_KEY = "txc.cluster.switch.enable";
    private static final String TABLE_KEYWORDS_KEY = "txc.table.keywords";
    private static final String HOT_DATA_STRATEGY_KEY = "txc.hot.data.strategy";
    private static final String RECORD_LIMIT_WARN_KEY = "txc.record.limit.warn";
    private static final String RECORD_LIMIT_ERROR_KEY = "txc.record.limit.error";
    private static final String MAX_CONNECT_RETRY_TIME_KEY = "txc.max.connect.retry.time";
    /**
     * Used when the rule is missing or unparsable, and also when it is zero or negative.
     */
    private static final int DEFAULT_MAX_CONNECT_RETRY_TIME = 100;

    private static final TxcConfigHolder instance = new TxcConfigHolder();
    /**
     * Static and volatile, so a setGroup call on one thread is seen by readers on other threads.
     */
    private static volatile String group;
    /**
     * Null until setVipCanBeSkipped is first called; that is how getSkipVip tells "not known yet"
     * apart from false.
     */
    private static volatile Boolean vipCanBeSkipped;

    /**
     * Kept in step with vipToServer by updateVIPMapping, which writes to both maps.
     */
    private final ConcurrentHashMap<String, String> serverToVip = new ConcurrentHashMap<String, String>();
    private final ConcurrentHashMap<String, String> vipToServer = new ConcurrentHashMap<String, String>();

    private TxcConfigHolder() {
    }

    public static TxcConfigHolder getInstance() {
        return instance;
    }

    /**
     * System property txc.skip.vip wins; else what the server list last showed (a plain VIP can
     * be skipped, a VPC one cannot); else dflt.
     */
    public static boolean getSkipVip(boolean dflt) {
        String value = System.getProperty(SKIP_VIP_PROPERTY);
        if (StringUtils.isNotEmpty(value)) {
            // Any value other than true, ignoring case, reads as false.
            return Boolean.parseBoolean(value);
        }
        Boolean canBeSkipped = vipCanBeSkipped;
        return canBeSkipped != null ? canBeSkipped : dflt;
    }

    public static void setConsoleConfig(boolean useConsole) {
        if (useConsole) {
            // The returned instance is dropped; client() fetches a client again on each call.
            ConsoleConfig.getInstance();
        } else {
            DiamondUtil.current();
        }
    }

    /**
     * Creates the client for the given url; throws if a client already exists in this JVM.
     */
    public static void setConsoleConfig(boolean useConsole, String url) {
        if (useConsole) {
            new ConsoleConfig(url);
        } else {
            DiamondUtil.current();
        }
    }

    public static void setGroup(String vgroup) {
        group = vgroup;
    }

    private ConsoleConfig client() {
        // Reads DiamondUtil.DEFAULT directly, not through current(), so this never creates that
        // client; when it is unset, ConsoleConfig.getInstance supplies one.
        ConsoleConfig diamond = DiamondUtil.DEFAULT;
        return diamond != null ? diamond : ConsoleConfig.getInstance();
    }

    public String getConfig(String dataId, String group) {
        return client().getConfig(dataId, group);
    }

    public String getConfig(String dataId, String group, long timeoutMs) throws IOException {
        return client().getConfig(dataId, group, timeoutMs);
    }

    public boolean putSingle(String dataId, String group, String content, HttpSecurity httpSecurity) {
        return client().putSingle(dataId, group, content, httpSecurity);
    }

    public boolean putAggr(String dataId, String group, String datumId, String content) {
        return client().putAggr(dataId, group, datumId, content);
    }

    public boolean removeAggr(String dataId, String group, String datumId) {
        return client().removeAggr(dataId, group, datumId);
    }

    public void addListener(String dataId, String group, ITxcManagerListener listener) {
        client().addListener(dataId, group, listener);
    }

    public void removeListener(String dataId, String group, ITxcManagerListener listener) {
        client().removeListener(dataId, group, listener);
    }

    /**
     * Registers callback with the client instead of returning a value; the vgroup is passed in,
     * unlike the three methods that follow, which use the static group.
     */
    public void getRuleDynamic(String key, String vgroup, IConfigCallback callback) {
        client().addRuleDynamic(key, vgroup, callback);
    }

    public void getEnableDegrade(IConfigCallback callback) {
        client().addRuleDynamic(DEGRADE_ENABLE_KEY, group, callback);
    }

    public void getEnableClusterSwitch(IConfigCallback callback) {
        client().addRuleDynamic(CLUSTER_SWITCH_ENABLE_KEY, group, callback);
    }

    /**
     * Comma list of extra SQL keywords used as table names.
     */
    public void getTableKeywordsDynamic(IConfigCallback callback) {
        client().addRuleDynamic(TABLE_KEYWORDS_KEY, group, callback);
    }

    public String getHotDataStrategy(String vgroup) {
        // getRuleValue takes the vgroup first and the key second, the same order getIntRule uses.
        return client().getRuleValue(vgroup, HOT_DATA_STRATEGY_KEY);
    }

    /**
     * Records changed in one transaction above which a warning is logged; 0 (default) is off.
     */
    public int getRecordLimitWarn() {
        return getIntRule(RECORD_LIMIT_WARN_KEY, 0);
    }

    /**
     * Records changed in one transaction above which it fails; 0 (default) is off.
     */
    public int getRecordLimitError() {
        return getIntRule(RECORD_LIMIT_ERROR_KEY, 0);
    }

    /**
     * Polls of 10 ms to wait for a channel to become writable; always above 0.
     */
    public int getMaxConnectRetryTime() {
        int value = getIntRule(MAX_CONNECT_RETRY_TIME_KEY, DEFAULT_MAX_CONNECT_RETRY_TIME);
        // A configured value of -5 or 0 becomes 100, the same as a missing value.
        return value > 0 ? value : DEFAULT_MAX_CONNECT_RETRY_TIME;
    }

    private int getIntRule(String key, int dflt) {
        String value = client().getRuleValue(group, key);
        // Null, empty or whitespace-only values fall back to dflt.
        if (StringUtils.isBlank(value)) {
            return dflt;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            // A bad value is logged and replaced, so callers never see the exception:
            // txc.record.limit.warn=abc yields 0.
            logger.warn(String.format("invalid rule %s=%s, use %d", key, value, dflt));
            return dflt;
        }
    }

    public String lookupVIP(String server) {
        // A null server returns null without touching the map, because ConcurrentHashMap rejects
        // null keys.
        return server == null ? null : serverToVip.get(server);
    }

    public String lookupRIP(String vip) {
        return vip == null ? null : vipToServer.get(vip);
    }

    public void updateVIPMapping(String server, String vip) {
        // Both values are required because neither map can hold nulls.
        if (server == null || vip == null) {
            return;
        }
        // Mapping a server to a new VIP leaves the old VIP's reverse entry in place, so looking up
        // the old VIP still returns the server.
        serverToVip.put(server, vip);
        vipToServer.put(vip, server);
    }

    public void setVipCanBeSkipped(boolean canBeSkipped) {
        vipCanBeSkipped = canBeSkipped;
    }

    /**
     * Raises the alert after delaySec seconds on a daemon thread; the alert is the alarm log.
     */
    public void sendAlertWithDelay(final String vgroup, final String msg, final int delaySec,
                                   HttpSecurity httpSecurity) {
        Thread alert = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // delaySec is widened to long before the multiplication, so large delays do
                    // not overflow int.
                    Thread.sleep(delaySec * 1000L);
                } catch (InterruptedException e) {
                }
                // An interrupt only ends the sleep early; the alarm is logged either way.
                logger.alarm(String.format("vgroup:%s %s", vgroup, msg));
            }
        }, "txc-alert");
        // A daemon thread, so a pending alert does not keep the JVM from exiting.
        alert.setDaemon(true);
        alert.start();
    }
}
