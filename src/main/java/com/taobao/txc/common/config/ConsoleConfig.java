/*
 * Keeps a client-side copy of configuration entries fetched over HTTP from a console server, keeps
 * it current by long polling, and turns rule entries into key/value caches that drive registered
 * callbacks. getConfig fetches one entry on demand, while a background task repeatedly posts every
 * watched key (with its last known version) and hands the reply to processLongPollResponse. Both
 * paths share configDatas and LocalCache: the disk cache is written when content changes and read
 * back when the server cannot be reached. Rule entries go through preProcessRules and then
 * mergeRulesAndNotify, which decides which callbacks fire, with vgroup values taking priority over
 * global ones. Construction starts the poller, and a second construction throws.
 */
package com.taobao.txc.common.config;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONType;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.util.http.HttpSecurity;
import com.taobao.txc.common.util.http.HttpUtil;
import com.taobao.txc.common.util.http.LocalCache;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class ConsoleConfig {

    private static final LoggerWrap logger = LoggerInit.logger;

    /**
     * Single thread, so poll runs never overlap; a long sleep inside one run delays every later
     * run.
     */
    private ScheduledExecutorService longPollExecutor = Executors.newSingleThreadScheduledExecutor();

    /**
     * Built-in server list used when neither the system property nor the constructor argument
     * supplies URLs.
     */
    private String[] urls = {new String("https://cs2.gts.aliyuncs"+".com")};
    /**
     * Index into urls of the server currently in use; changeUrl advances it round robin.
     */
    private int urlIndex = 0;

    /**
     * Set by the public constructor and by getInstance; enableServerRule uses it to reach an
     * instance that already exists.
     */
    private static ConsoleConfig _instance;
    /**
     * A system property with this name overrides any URLs passed to the constructor; see init.
     */
    private static String CONFIG_SERVER_URL_PROPERTY = "txc.configserver.url";

    //configuration
    private static String LONG_POLL_TIMEOUT = "30000";
    /**
     * Fixed-rate period for the poll task; with a single-thread executor a late run starts right
     * after the previous one ends, so in practice polls run back to back.
     */
    private static long LONG_POLL_PERIOD_MS = 10L;
    /**
     * How long the poll thread sleeps after an IOException before the next poll can start.
     */
    private static long LONG_POLL_FAILED_DELAY = 30000L;
    /**
     * Placeholder stored in a rule cache for a key that has been looked up but has no value, so
     * later lookups do not fetch again.
     */
    private static String FAKE_CONTENT = "";

    /**
     * Counts constructions across the JVM; init throws once it exceeds one.
     */
    private static int objCount = 0;
    /**
     * Remembered by enableServerRule so that an instance created later still builds its
     * MultiRuleConfig in init.
     */
    private static String serverRulePrefix = null;
    private Random random = new Random();

    //long poll listeners
    private ConcurrentHashMap<KeyItem, Set<ITxcManagerListener>> longPollListeners = new ConcurrentHashMap<KeyItem, Set<ITxcManagerListener>>();


    /**
     * Last known content for each group/dataId; a value stays here once stored and is returned by
     * getConfig even when a later fetch fails.
     */
    private ConcurrentHashMap<KeyItem, String> configDatas = new ConcurrentHashMap<KeyItem, String>();
    /**
     * Maps a plain key to an equal copy that carries the latest version from the server; this
     * works because KeyItem equality ignores version.
     */
    private ConcurrentHashMap<KeyItem, KeyItem> configDataVersion = new ConcurrentHashMap<KeyItem, KeyItem>();
    /**
     * Parsed rules from every non-global rule dataId, merged into one map, plus placeholders from
     * lookups.
     */
    private ConcurrentHashMap<String, String> vgroupRuleCache = new ConcurrentHashMap<String, String>();
    /**
     * Parsed rules from the global rule dataId as last merged.
     */
    private ConcurrentHashMap<String, String> globalRuleCache = new ConcurrentHashMap<String, String>();
    /**
     * Rule callbacks keyed by rule key alone, shared by vgroup and global values for that key.
     */
    private ConcurrentHashMap<String, Set<IConfigCallback>> vgroupRuleCallbacks = new ConcurrentHashMap<String,
            Set<IConfigCallback>>();

    /**
     * Swaps each key for its versioned copy when one is known. For example, after a reply gives
     * (TXC_GROUP, x) version 7, the next poll body sends that key with version 7; unseen keys go
     * out with no version.
     */
    public Set<KeyItem> fillDataIdVersion(Set<KeyItem> input) {
        Set<KeyItem> keyItemWithVersions = new HashSet<KeyItem>();
        for (KeyItem keyItem : input) {
            if (configDataVersion.containsKey(keyItem)) {
                keyItemWithVersions.add(configDataVersion.get(keyItem));
            } else {
                keyItemWithVersions.add(keyItem);
            }
        }
        return keyItemWithVersions;
    }

    /**
     * Replaces the URL list from a comma-separated string; an empty or null argument keeps the
     * current list.
     */
    private void initUrls(String urls) {
        if (StringUtils.isEmpty(urls)) {
            return;
        }

        // String.split drops trailing empty pieces, so "a,b," gives two URLs, while "a,,b" or ",a"
        // contains an empty piece and is rejected.
        String[] myurls = urls.split(",");
        for (int i = 0; i < myurls.length; i++) {
            if (myurls[i].isEmpty()) {
                throw new IllegalArgumentException("empty url in " + urls);
            }
        }
        this.urls = myurls;

        // With several URLs the starting server is random; failover then goes round robin from
        // there.
        if (this.urls.length == 1) {
            this.urlIndex = 0;
        } else {
            this.urlIndex = new Random().nextInt(this.urls.length);
        }
    }

    /**
     * Returns false when there is only one URL, which tells the retry loops to stop and rethrow.
     */
    private boolean changeUrl() {
        if (this.urls.length == 1) {
            return false;
        }

        // With three URLs and index 2, the next index is (2 + 1) % 3 = 0.
        this.urlIndex = (this.urlIndex + 1) % this.urls.length;
        logger.info("change console config url to {}", this.getUrl());
        return true;
    }

    private String getUrl() {
        return this.urls[this.urlIndex];
    }

    /**
     * Registers this object as the shared instance only after init succeeds, so a rejected second
     * construction leaves the first instance in place.
     */
    public ConsoleConfig(String urls) {
        init(urls);
        _instance = this;
    }

    /**
     * Used only by getInstance; URLs come from the system property or the built-in list.
     */
    private ConsoleConfig() {
        init(null);
    }

    /**
     * Null until setServerRule runs; readers copy it into a local before use so one pass sees a
     * single value.
     */
    private MultiRuleConfig serverRuleConfig;

    /**
     * Creates the rule config only once; a later call with another prefix has no effect.
     */
    public void setServerRule(String prefix) {
        if (serverRuleConfig == null) {
            serverRuleConfig = new MultiRuleConfig(prefix);
        }
    }

    /**
     * Applies to an existing instance now, and to one created later through init.
     */
    public static void enableServerRule(String prefix) {
        serverRulePrefix = prefix;
        if (_instance != null) {
            synchronized (ConsoleConfig.class) {
                _instance.setServerRule(prefix);
            }
        }
    }

    /**
     * Lazily creates the private-constructor instance under the class lock; calling the public
     * constructor afterwards throws because objCount is already one.
     */
    public static ConsoleConfig getInstance() {
        if (_instance == null) {
            synchronized (ConsoleConfig.class) {
                if (_instance == null) {
                    _instance = new ConsoleConfig();
                }
            }
        }
        return _instance;
    }

    public void printUsage() {
        logger.info(String.format("Use console config url:%s", this.getUrl()));
    }

    /**
     * Posts to uri on the current server, and on an IOException moves to the next URL and tries
     * again, for at most three attempts. Any other exception is thrown at once.
     */
    private String httppost(String uri, Map<String, String> headers, String body) throws Exception {
        int retry = 2;
        while (true) {
            String fullUrl = this.getUrl() + uri;
            try {
                return HttpUtil.post(fullUrl, headers, body);
            } catch (IOException e) {
                // Example with URLs a, b, c and index 1: b fails, then c, then a; the third
                // failure finds retry at 0 and is rethrown. With a single URL the first failure is
                // rethrown.
                if (retry-- > 0 && this.changeUrl()) {
                    continue;
                }
                throw e;
            }
        }
    }

    /**
     * Schedules the poll loop, first run after 5 seconds. A normal run posts all watched keys and
     * applies the reply. On an IOException it falls back to the disk cache and then pauses.
     */
    private void startLongPollSchedule() {
        longPollExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    // Nothing is posted until addListener or a rule lookup has registered at least
                    // one key.
                    if (longPollListeners.size() > 0) {
                        Map<String, Object> body = new HashMap<String, Object>();
                        body.put("timeout", LONG_POLL_TIMEOUT);
                        // Keys are serialized through their public group, dataId and version
                        // fields.
                        body.put("keys", fillDataIdVersion(longPollListeners.keySet()));

                        String contents = httppost("/cs/api/config.json", null, JSON.toJSONString(body));
                        if (!StringUtils.isEmpty(contents)) {
                            processLongPollResponse(StringUtils.trim(contents));
                        }
                    }
                } catch (IOException e) {
                    logger.error(TxcErrCode.HttpAccessError.errMessage,
                            String.format("POST keys:%s", longPollListeners.keySet()), e);
                    // Read once so the same rule config, or none, is used for both preprocessing
                    // and merging in this pass.
                    MultiRuleConfig serverRuleConfig = ConsoleConfig.this.serverRuleConfig;
                    try {
                        Map<String, String> globalRules = new HashMap<String, String>();
                        Map<String, String> vgroupRules = new HashMap<String, String>();
                        for (KeyItem keyItem : longPollListeners.keySet()) {
                            String content = null;
                            boolean isRule = false;
                            // Only keys with no in-memory value are filled from the disk cache.
                            // For a key already held, content is still null here, so the branch
                            // below skips it.
                            if (!configDatas.containsKey(keyItem)) {
                                synchronized (configDatas) {
                                    if (!configDatas.containsKey(keyItem)) {
                                        content = StringUtils.trim(LocalCache.loadFromCache(keyItem.group,
                                                keyItem.dataId));
                                        logger.info(String.format("POST loadCache dataId:%s group:%s value:%s",
                                                keyItem.dataId, keyItem.group, content));
                                        if (!StringUtils.isEmpty(content)) {
                                            configDatas.put(keyItem, content);
                                            isRule = preProcessRules(globalRules, vgroupRules, keyItem.group,
                                                    keyItem.dataId, content);
                                            if (serverRuleConfig != null) {
                                                serverRuleConfig.preProcessRules(keyItem.group,
                                                        keyItem.dataId, content);
                                            }
                                        }
                                    }
                                }
                            } else if (StringUtils.isEmpty(content) || StringUtils.equals(configDatas.get(keyItem),
                                    content)) {
                                continue;
                            }
                            // Rule entries are handled by the merge below instead of by plain
                            // listeners; exceptions from a listener are swallowed so the others
                            // still run.
                            if (!isRule && content != null) {
                                Set<ITxcManagerListener> listeners = longPollListeners.get(keyItem);
                                if (listeners != null) {
                                    synchronized (listeners) {
                                        for (Iterator<ITxcManagerListener> iter = listeners.iterator(); iter
                                                .hasNext(); ) {
                                            ITxcManagerListener listener = iter.next();
                                            try {
                                                listener.receiveConfigInfo(content);
                                            } catch (Exception e1) {
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Fires rule callbacks for values restored from the disk cache.
                        if (!globalRules.isEmpty() || !vgroupRules.isEmpty()) {
                            mergeRulesAndNotify(globalRules, vgroupRules);
                        }
                    } catch (Exception e1) {
                        logger.error(TxcErrCode.UnknownAppError, e1);
                    }
                    // Runs even when nothing was preprocessed, which also resets its batch state
                    // for the next pass.
                    if (serverRuleConfig != null) {
                        try {
                            serverRuleConfig.mergeRulesAndNotify();
                        } catch (Throwable e2) {
                            logger.error(TxcErrCode.UnknownAppError, e2);
                        }
                    }
                    // Holds the only poll thread, so polling stays paused for the whole delay
                    // after a failed request.
                    try {
                        Thread.sleep(LONG_POLL_FAILED_DELAY);
                    } catch (InterruptedException e1) {
                    }
                } catch (Exception e) {
                    logger.error(TxcErrCode.UnknownAppError, e);
                }
            }
        }, 5000L, LONG_POLL_PERIOD_MS, TimeUnit.MILLISECONDS); //first poll after 5s
    }

    /**
     * Identity of a configuration entry. Version travels in the poll body but takes no part in
     * equality or hashing.
     */
    @JSONType
    class KeyItem {
        public KeyItem(String group, String dataId) {
            this.group = group;
            this.dataId = dataId;
        }

        /**
         * Hashes group and dataId only, consistent with equals, so a versioned copy finds the same
         * map entry as a plain key.
         */
        @Override
        public int hashCode() {
            HashCodeBuilder hashCodeBuilder = new HashCodeBuilder();
            hashCodeBuilder.append(group).append(',').append(dataId);
            return hashCodeBuilder.toHashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof KeyItem)) {
                return false;
            }
            // Equality compares group and dataId, so the version is ignored.
            KeyItem other = (KeyItem) obj;
            return StringUtils.equals(group, other.group) && StringUtils.equals(dataId, other.dataId);
        }

        @Override
        public String toString() {
            return String.format("%s:%s", group, dataId);
        }

        public String group;
        public String dataId;
        public String version;
    }

    /**
     * Order matters: URLs are resolved first, then the HttpClient class check and the
     * single-instance check run, and only then does polling start, so a rejected instance never
     * schedules a poller.
     */
    private void init(String urls) {

        //from system property
        String propertyUrl = System.getProperty(CONFIG_SERVER_URL_PROPERTY);
        // The system property takes precedence over the argument; if both are empty the built-in
        // list stays.
        if (StringUtils.isNotEmpty(propertyUrl)) {
            this.initUrls(propertyUrl);
        } else if (StringUtils.isNotEmpty(urls)) {
            this.initUrls(urls);
        }

        //check dependency jars
        try {
            // Fails construction early if the Apache HttpClient library is not on the classpath.
            Class.forName("org.apache.http.client.HttpClient");
        } catch (ClassNotFoundException e) {
            logger.info("console config init error, no httpclient jar!");
            throw new RuntimeException(e);
        }

        // The counter is raised even when this construction then throws, so every later attempt
        // also fails.
        synchronized (ConsoleConfig.class) {
            objCount++;
        }
        if (objCount > 1) {
            throw new RuntimeException(String.format("should create console only once! %s", this.getUrl()));
        }

        if (serverRulePrefix != null) {
            this.setServerRule(serverRulePrefix);
        }
        // Starts the background poller from the constructor; the first request goes out 5 seconds
        // later.
        startLongPollSchedule();
        printUsage();
    }

    /**
     * Adds one entry per line, splitting at the first '='. For example, "a=1\r\nb=x=y" gives a→1
     * and b→x=y. Blank lines are skipped and keys and values are not trimmed.
     */
    private void parseRules(Map<String, String> rules, String content) {
        if (StringUtils.isEmpty(content)) {
            return;
        }

        StringTokenizer token = new StringTokenizer(content, "\r\n");
        while (token.hasMoreElements()) {
            String rule = token.nextToken();
            if (rule == null || rule.trim().length() == 0) {
                continue;
            }

            int epos = rule.indexOf('=');
            // A line with no '=' or starting with '=' throws, leaving the lines parsed before it
            // already in the map.
            if (epos <= 0) {
                throw new TxcException("invalid txc rules", TxcErrCode.TxcRuleError);
            }
            rules.put(rule.substring(0, epos), rule.substring(epos + 1));
        }
    }

    /**
     * Returns true only for TXC_GROUP entries whose dataId contains the rules prefix, after
     * parsing them into the global map or the shared vgroup map; false means the caller treats the
     * entry as plain configuration.
     */
    private boolean preProcessRules(Map<String, String> globalRules, Map<String, String> vgroupRules,
                                    String group, String dataId, String content) {
        // Matches by substring, so every rule dataId other than the exact global one is parsed
        // into the same vgroup map.
        if (dataId.indexOf("com.taobao.txc.rules") == -1 || !group.equals("TXC_GROUP")) {
            return false;
        }

        if (dataId.equals("com.taobao.txc.rules.global")) {
            parseRules(globalRules, content);
        } else {
            parseRules(vgroupRules, content);
        }
        return true;
    }

    /**
     * Applies one poll reply: a JSON array of objects carrying group, dataId, content and an
     * optional version. For each changed entry it stores the content, writes the disk cache and
     * notifies listeners. Rule entries are gathered and merged once after the loop.
     */
    public void processLongPollResponse(String contents) {
        JSONArray jsonArray = null;
        try {
            jsonArray = JSON.parseArray(contents);
            if (jsonArray == null) {
                return;
            }
        } catch (Exception e) {
            logger.error("poll Json parse failed ", String.format("contents:%s", contents), e);
            return;
        }

        Map<String, String> globalRules = new HashMap<String, String>();
        Map<String, String> vgroupRules = new HashMap<String, String>();
        // Local copy so that a concurrent enableServerRule cannot make this pass merge without
        // having preprocessed.
        MultiRuleConfig serverRuleConfig = this.serverRuleConfig;

        for (int i = 0; i < jsonArray.size(); i++) {

            JSONObject obj = jsonArray.getJSONObject(i);
            if (obj == null) {
                continue;
            }

            String group = obj.getString("group");
            String dataId = obj.getString("dataId");
            String content = obj.getString("content");
            if (StringUtils.isEmpty(content)) {
                continue;
            }

            content = StringUtils.trim(content);
            KeyItem keyItem = new KeyItem(group, dataId);

            // Storing the versioned copy makes the next poll report this version through
            // fillDataIdVersion.
            String version = obj.getString("version");
            if (!StringUtils.isEmpty(version)) {
                keyItem.version = version;
                this.configDataVersion.put(keyItem, keyItem);
            }

            // Rules are collected before the change check, so unchanged rule content is still
            // merged; the merge compares against its caches, so callbacks fire only for real
            // changes.
            boolean isRule = preProcessRules(globalRules, vgroupRules, group, dataId, content);
            if (serverRuleConfig != null) {
                serverRuleConfig.preProcessRules(group, dataId, content);
            }

            // A first-seen key is stored directly and falls through to the cache write and
            // notification; a known key with identical content is skipped.
            if (!configDatas.containsKey(keyItem)) {
                synchronized (configDatas) {
                    if (!configDatas.containsKey(keyItem)) {
                        configDatas.put(keyItem, content);
                    }
                }
            } else if (StringUtils.equals(configDatas.get(keyItem), content)) { //not update
                continue;
            }

            // For a key already held with different content, memory is updated only when the disk
            // cache write reports success.
            if (LocalCache.flushCache(group, dataId, content)) {
                configDatas.put(keyItem, content);
            }

            logger.info(String.format("received updated group:%s dataId:%s content:%s", group, dataId, content));
            // Every registered key equal in group and dataId gets the new content; exceptions from
            // listeners are swallowed.
            if (!isRule && !longPollListeners.isEmpty()) {
                for (Iterator<KeyItem> iter = longPollListeners.keySet().iterator(); iter.hasNext(); ) {
                    KeyItem item = iter.next();
                    if (item != null && item.dataId.equals(dataId) && item.group.equals(group)) {
                        Set<ITxcManagerListener> listeners = longPollListeners.get(item);
                        if (listeners != null) {
                            synchronized (listeners) {
                                for (Iterator<ITxcManagerListener> iter2 = listeners.iterator(); iter2.hasNext(); ) {
                                    ITxcManagerListener listener = iter2.next();
                                    try {
                                        listener.receiveConfigInfo(content);
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Passes both maps, so global values can be suppressed by vgroup values from the same
        // reply.
        if (!globalRules.isEmpty() || !vgroupRules.isEmpty()) {
            mergeRulesAndNotify(globalRules, vgroupRules);
        }
        if (serverRuleConfig != null) {
            serverRuleConfig.mergeRulesAndNotify();
        }
    }

    /**
     * Vgroup rules take priority: a global key is skipped when the vgroup cache holds a value for
     * it, and is re-announced if its vgroup override was removed.
     */
    private void mergeRulesAndNotify(Map<String, String> globalRules, Map<String, String> vgroupRules) {
        // Global keys already covered by a changed vgroup value in this call; they must not also
        // fire the global value.
        Set<String> processedGlobalKeys = new HashSet<String>();
        Set<String> removedVgroupKeys = new HashSet<String>();

        if (!vgroupRules.isEmpty()) {
            for (String key : vgroupRules.keySet()) {
                String value = vgroupRules.get(key);
                if (StringUtils.isEmpty(value)) {
                    continue;
                }
                // Fires only when the vgroup value is new or differs from the cache; empty values
                // are skipped.
                if (!vgroupRuleCache.containsKey(key) || !vgroupRuleCache.get(key).equals(value)) {
                    if (vgroupRuleCallbacks.containsKey(key)) {
                        Set<IConfigCallback> cbs = vgroupRuleCallbacks.get(key);
                        for (IConfigCallback cb : cbs) {
                            try {
                                cb.callback(value);
                            } catch (Exception e) {
                            }
                        }
                    }
                    // Marks the key so the global loop below does not overwrite the vgroup value
                    // just announced.
                    if (globalRules.containsKey(key)) {
                        processedGlobalKeys.add(key);
                    }
                }
            }

            // Keys present before but absent now; the cache is then replaced wholesale, which also
            // drops lookup placeholders not in the new rules.
            removedVgroupKeys.addAll(vgroupRuleCache.keySet());
            removedVgroupKeys.removeAll(vgroupRules.keySet());
            vgroupRuleCache.clear();
            vgroupRuleCache.putAll(vgroupRules);
        }

        if (!globalRules.isEmpty()) {
            for (String key : globalRules.keySet()) {
                // Uses the replaced vgroup cache, so any key with a non-empty vgroup value keeps
                // the global value silent.
                if (processedGlobalKeys.contains(key) || StringUtils.isNotEmpty(vgroupRuleCache.get(key))) {
                    continue;
                }
                String value = globalRules.get(key);
                if (StringUtils.isEmpty(value)) {
                    continue;
                }

                // Example: a vgroup had timeout=5 and global has timeout=10; when the vgroup rules
                // drop timeout, it is in removedVgroupKeys and 10 is announced even though the
                // global value did not change.
                if (!globalRuleCache.containsKey(key) || !globalRuleCache.get(key).equals(value)
                        || removedVgroupKeys.contains(key)) {
                    if (vgroupRuleCallbacks.containsKey(key)) {
                        Set<IConfigCallback> cbs = vgroupRuleCallbacks.get(key);
                        for (IConfigCallback cb : cbs) {
                            try {
                                cb.callback(value);
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }

            // The global cache is replaced only when this batch had global rules; an empty batch
            // keeps the previous values.
            globalRuleCache.clear();
            globalRuleCache.putAll(globalRules);
        }
    }

    //获取默认超时时间的配置
    public String getConfig(String dataId, String group) {
        // A timeout of 0 is passed through; the long overload uses its own connection timeouts.
        return getConfig(dataId, group, 0);
    }


    /**
     * Fetches one entry from the server and returns the in-memory value afterwards, so a failed
     * fetch still yields the last known or disk-cached content. The timeoutMs argument is not
     * read. Empty arguments return null without any request.
     */
    public String getConfig(String dataId, String group, long timeoutMs) {

        if (StringUtils.isEmpty(dataId) || StringUtils.isEmpty(group)) {
            return null;
        }

        KeyItem keyItem = new KeyItem(group, dataId);
        try {
            // 30 seconds for the first fetch of a key, 5 seconds once a value is held and can
            // serve as fallback.
            int connTimeout = 30000;//HttpUtil  timeout
            if (configDatas.containsKey(keyItem)) {
                connTimeout = 5000;
            }
            int retry = 2;
            String content = null;
            StringBuilder sb = new StringBuilder();
            while (true) {
                sb.setLength(0);

                sb.append(this.getUrl()).append("/cs/api/config.co?");
                sb.append("group=").append(URLEncoder.encode(group, "UTF-8"));
                sb.append("&dataId=").append(URLEncoder.encode(dataId, "UTF-8"));
                // The query asks the server for an immediate answer rather than a held request.
                sb.append("&timeout=").append(0);
                try {
                    content = StringUtils.trim(HttpUtil.get(sb.toString(), connTimeout));
                } catch (IOException e) {
                    // Same failover as httppost: at most three attempts, moving to the next URL
                    // after each IOException.
                    if (retry-- > 0 && this.changeUrl()) {
                        continue;
                    }
                    throw e;
                }
                break;
            }

            // An empty reply is returned as is, without consulting memory or the disk cache.
            if (StringUtils.isEmpty(content)) {
                logger.info(String.format("dataid:%s,group:%s is empty", dataId, group));
                return content;
            }

            // only update when content changed
            if (!configDatas.containsKey(keyItem) || !StringUtils.equals(configDatas.get(keyItem), content)) {
                // Checked again under the lock; memory changes only when the disk cache write
                // succeeds.
                synchronized (configDatas) {
                    if ((!configDatas.containsKey(keyItem) || !StringUtils.equals(configDatas.get(keyItem), content))
                            && LocalCache.flushCache(group, dataId, content)) {
                        configDatas.put(keyItem, content);
                    }
                }
            }

        } catch (TxcException e) {
            // A missing entry returns null at once, even when memory still holds an older value.
            if (e.getErrcode() == TxcErrCode.HttpDataNotExistError) {
                logger.warn(String.format("http get return 404 dataId:%s,group:%s", dataId, group));
                return null;
            } else {
                logger.error(e.getMessage(), String.format("GET dataId:%s group:%s", dataId, group), e);
                // Other failures fall back to the disk cache only when memory has nothing for the
                // key.
                if (!configDatas.containsKey(keyItem)) {
                    synchronized (configDatas) {
                        if (!configDatas.containsKey(keyItem)) {
                            String content = StringUtils.trim(LocalCache.loadFromCache(group, dataId));
                            logger.info(String.format("GET loadCache dataId:%s group:%s value:%s", dataId, group,
                                    content));
                            if (!StringUtils.isEmpty(content)) {
                                configDatas.put(keyItem, content);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error(TxcErrCode.HttpAccessError.errMessage, String.format("GET dataId:%s group:%s", dataId, group),
                    e);
            if (!configDatas.containsKey(keyItem)) {
                synchronized (configDatas) {
                    if (!configDatas.containsKey(keyItem)) {
                        String content = StringUtils.trim(LocalCache.loadFromCache(group, dataId));
                        logger.info(String.format("GET loadCache dataId:%s group:%s value:%s", dataId, group, content));
                        if (!StringUtils.isEmpty(content)) {
                            configDatas.put(keyItem, content);
                        }
                    }
                }
            }

        } finally {
            // Each call that reaches the request, including failures and early returns inside the
            // try, sleeps 100 to 199 ms.
            int rand = random.nextInt(100);
            try {
                Thread.sleep(100 + rand);
            } catch (InterruptedException e) {
            }
        }

        // Reads memory, which may hold the fresh value, an older one, a disk-cached one, or
        // nothing.
        String res = configDatas.get(keyItem);
        logger.info(String.format("dataid:%s,group:%s,result:%s", dataId, group, res));
        return res;
    }

    /**
     * Adding a listener also adds its key to the set the poller sends. The per-key set is a plain
     * HashSet guarded by locking on the set itself, the same lock the poller holds while
     * iterating. Adding the same listener twice keeps one entry.
     */
    public void addListener(String dataId, String group, ITxcManagerListener listener) {
        if (StringUtils.isEmpty(dataId) || StringUtils.isEmpty(group)) {
            return;
        }

        if (listener != null) {
            Set<ITxcManagerListener> listeners = null;
            KeyItem fullkey = new KeyItem(group, dataId);
            // The key's set is created once under the map lock, so two threads adding to a new key
            // share one set.
            if (!longPollListeners.containsKey(fullkey)) {
                synchronized (longPollListeners) {
                    if (!longPollListeners.containsKey(fullkey)) {
                        longPollListeners.put(fullkey, new HashSet<ITxcManagerListener>());
                    }
                }
                listeners = longPollListeners.get(fullkey);
                if (listeners != null) {
                    synchronized (listeners) {
                        listeners.add(listener);
                    }
                    if (logger.isDebugEnabled()) {
                        logger.debug("add listener {} for dataId:{}, group:{}", listener, dataId, group);
                    }
                }
            } else {
                listeners = longPollListeners.get(fullkey);
                synchronized (listeners) {
                    listeners.add(listener);
                }
            }
        }
    }

    /**
     * Removing the last listener leaves an empty set, so the key is still polled.
     */
    public void removeListener(String dataId, String group, ITxcManagerListener listener) {
        if (StringUtils.isEmpty(dataId) || StringUtils.isEmpty(group)) {
            return;
        }

        if (listener != null) {
            Set<ITxcManagerListener> listeners = null;
            KeyItem fullkey = new KeyItem(group, dataId);
            if (this.longPollListeners.containsKey(fullkey)) {
                synchronized (this.longPollListeners) {
                    if (this.longPollListeners.containsKey(fullkey)) {
                        listeners = this.longPollListeners.get(fullkey);
                    }
                }
                if (listeners != null && listeners.contains(listener)) {
                    synchronized (listeners) {
                        if (listeners.contains(listener)) {
                            listeners.remove(listener);
                        }
                    }
                }
            }
        }
    }

    /**
     * Makes the rule dataId a polled key even with no plain listener, so rule changes arrive
     * through the long poll. The callback is filed under the rule key rather than the dataId. When
     * callback is null the callbacks map is not touched, which is why lookups may pass a null map.
     */
    private void addRuleListener(String key, String dataId, String group, IConfigCallback callback,
                                 ConcurrentHashMap<String, Set<IConfigCallback>> vgroupRuleCallbacks) {
        if (StringUtils.isEmpty(dataId) || StringUtils.isEmpty(group)) {
            return;
        }

        KeyItem fullkey = new KeyItem(group, dataId);
        if (!longPollListeners.containsKey(fullkey)) {
            synchronized (longPollListeners) {
                if (!longPollListeners.containsKey(fullkey)) {
                    longPollListeners.put(fullkey, new HashSet<ITxcManagerListener>());
                }
            }
        }

        // The callback set is created once under the map lock and then filled under its own lock.
        if (callback != null) {
            if (!vgroupRuleCallbacks.containsKey(key)) {
                synchronized (vgroupRuleCallbacks) {
                    if (!vgroupRuleCallbacks.containsKey(key)) {
                        vgroupRuleCallbacks.put(key, new HashSet<IConfigCallback>());
                    }
                }
            }

            Set<IConfigCallback> callbacks = vgroupRuleCallbacks.get(key);
            synchronized (callbacks) {
                callbacks.add(callback);
            }

            if (logger.isDebugEnabled()) {
                logger.debug("add rule listener {} for dataId:{}, rule {}", callback, dataId, key);
            }
        }
    }

    /**
     * Sends without any security headers.
     */
    public boolean putSingle(String dataId, String group, String content) {
        return this.putSingle0(dataId, group, content, null);
    }

    /**
     * Refuses to send when no security data is supplied, logging and returning false.
     */
    public boolean putSingle(String dataId, String group, String content, HttpSecurity httpSecurity) {
        if (httpSecurity == null) {
            logger.error(TxcErrCode.ConfigSecurityError.errCode,
                    String.format("putSingle without security dataId:%s group:%s content:%s", dataId, group, content));
            return false;
        }
        return this.putSingle0(dataId, group, content, httpSecurity);
    }

    /**
     * Returns true when the POST did not throw; the response body is ignored and the local copy is
     * not updated, so the new value arrives later through polling or getConfig.
     */
    private boolean putSingle0(String dataId, String group, String content, HttpSecurity httpSecurity) {
        if (StringUtils.isEmpty(dataId) || StringUtils.isEmpty(group) || StringUtils.isEmpty(content)) {
            return false;
        }

        try {
            Map<String, String> body = new HashMap<String, String>();
            body.put("group", group);
            body.put("dataId", dataId);
            body.put("content", content);

            // Only non-null fields become headers; with no security object the request has no
            // extra headers.
            Map<String, String> headers = null;
            if (httpSecurity != null) {
                headers = new HashMap<String, String>();
                if (httpSecurity.getAccessKey() != null) {
                    headers.put("CS-AK", httpSecurity.getAccessKey());
                }
                if (httpSecurity.getAppName() != null) {
                    headers.put("CS-AppName", httpSecurity.getAppName());
                }
                if (httpSecurity.getVgroup() != null) {
                    headers.put("CS-Vgroup", httpSecurity.getVgroup());
                }
                if (httpSecurity.getDigest() != null) {
                    headers.put("CS-Digest", httpSecurity.getDigest());
                }
            }

            this.httppost("/cs/api/putSingle.json", headers, JSON.toJSONString(body));
            logger.info(String.format("POST update dataId%s group:%s", dataId, group));
            return true;
        } catch (Exception e) {
            logger.error(TxcErrCode.HttpAccessError.errMessage,
                    String.format("POST update dataId:%s group:%s", dataId, group), e);
            return false;
        }
    }

    /**
     * Posts one member of an aggregate entry, with datumId sent as the member field; any empty
     * argument returns false without a request.
     */
    public boolean putAggr(String dataId, String group, String datumId, String content) {
        if (StringUtils.isEmpty(dataId) || StringUtils.isEmpty(group) || StringUtils.isEmpty(datumId) || StringUtils
                .isEmpty(content)) {
            logger.warn("empty argument when putAaggr");
            return false;
        }
        try {
            Map<String, String> body = new HashMap<String, String>();
            body.put("group", group);
            body.put("dataId", dataId);
            body.put("member", datumId);
            body.put("content", content);

            this.httppost("/cs/api/putMember.json", null, JSON.toJSONString(body));
            logger.info(String.format("POST putAggr dataId:%s, group:%s, member:%s, content:%s", dataId, group,
                    datumId, content));
            return true;
        } catch (Exception e) {
            logger.error(TxcErrCode.HttpAccessError.errMessage, String.format(
                    "failed to POST putAggr dataId:%s group:%s, member:%s, content:%s", dataId, group, datumId,
                    content), e);
            return false;
        }
    }

    /**
     * Removes one member of an aggregate entry, with datumId sent as the member field.
     */
    public boolean removeAggr(String dataId, String group, String datumId) {
        if (StringUtils.isEmpty(dataId) || StringUtils.isEmpty(group) || StringUtils.isEmpty(datumId)) {
            logger.warn("empty argument when removeAggr");
            return false;
        }
        try {
            Map<String, String> body = new HashMap<String, String>();
            body.put("group", group);
            body.put("dataId", dataId);
            body.put("member", datumId);

            this.httppost("/cs/api/removeMember.json", null, JSON.toJSONString(body));
            logger.info(String
                    .format("POST removeAggr dataId:%s, group:%s, member:%s", dataId,
                            group, datumId));
            return true;
        } catch (Exception e) {
            logger.error(TxcErrCode.HttpAccessError.errMessage, String.format(
                    "failed to POST removeAggr dataId:%s, group:%s, member:%s", dataId, group, datumId), e);
            return false;
        }
    }

    /**
     * Null until a server rule prefix has been enabled.
     */
    public String getServerRuleValue(String vgroupName, String key) {
        if (serverRuleConfig == null) {
            return null;
        }
        return serverRuleConfig.getRuleValue(vgroupName, key);
    }

    /**
     * A system property with the same name as the rule key overrides every cached or fetched
     * value.
     */
    public String getRuleValue(String vgroupName, String key) {
        String value = System.getProperty(key);
        if (StringUtils.isNotEmpty(value)) {
            return value;
        }
        return getRuleValue0(vgroupName, key, vgroupRuleCache, globalRuleCache, "com.taobao.txc.rules.");
    }

    /**
     * Loads the global rules first, then the vgroup rules if the key has not been looked up there.
     * Returns a non-empty vgroup value, otherwise the global value. Shared by the outer class and
     * MultiRuleConfig, each passing its own caches and prefix.
     */
    private String getRuleValue0(String vgroupName, String key, ConcurrentHashMap<String, String> vgroupRuleCache,
                                 ConcurrentHashMap<String, String> globalRuleCache, String prefix) {
        // Passing no callback and no callback map means this lookup registers the global dataId
        // for polling but attaches no callback.
        String globalRuleValue = getRuleDynamicInternal0("global", key, null, vgroupRuleCache, globalRuleCache, prefix,
                null);

        // Checked again under the cache lock so only one thread triggers the lookup that fills or
        // marks the key.
        if (StringUtils.isNotEmpty(vgroupName) && !vgroupName.equals("global") && !vgroupRuleCache.keySet()
                .contains(key)) {
            synchronized (vgroupRuleCache) {
                if (!vgroupRuleCache.keySet().contains(key)) {
                    getRuleDynamicInternal0(vgroupName, key, null, vgroupRuleCache, globalRuleCache, prefix, null);
                }
            }
        }

        // A stored empty value counts as unset and falls back to the global value.
        if (vgroupRuleCache.containsKey(key)) {
            String vgroupValue = vgroupRuleCache.get(key);
            if (!StringUtils.isEmpty(vgroupValue)) {
                return vgroupValue;
            }
        }
        return globalRuleValue;
    }

    /**
     * Delivers the current value to the callback once, and registers it for later changes only
     * through the vgroup lookup. With no vgroup name, or "global", the callback gets the current
     * global value once and no later updates. A system property override is delivered once and
     * nothing is registered.
     */
    public void addRuleDynamic(String key, String vgroupName, IConfigCallback callback) {
        String value = System.getProperty(key);
        if (StringUtils.isNotEmpty(value)) {
            //-Dcom.taobao.txc.rules.global#IncrementRunningStatus=1
            callback.callback(value);
            return;
        }

        // Global lookup without a callback only loads the global rules and makes sure the global
        // dataId is polled.
        String globalResult = getRuleDynamicInternal("global", key, null);
        String vgroupResult = null;

        if (!StringUtils.isEmpty(vgroupName) && !vgroupName.equals("global")) {
            vgroupResult = getRuleDynamicInternal(vgroupName, key, callback);
        }

        // Vgroup wins; an empty placeholder for an unset vgroup key falls back to the global value.
        if (StringUtils.isNotEmpty(vgroupResult)) {
            callback.callback(vgroupResult);
        } else if (globalResult != null) {
            callback.callback(globalResult);
        }
    }

    /**
     * Uses the outer caches, the rules prefix and the outer callback map.
     */
    private String getRuleDynamicInternal(String vgroupName, String key, IConfigCallback callback) {
        return getRuleDynamicInternal0(vgroupName, key, callback, vgroupRuleCache, globalRuleCache,
                "com.taobao.txc.rules.", vgroupRuleCallbacks);
    }

    /**
     * Returns the cached value for key from the global cache or the vgroup cache, loading the
     * cache with getConfig for prefix + vgroupName when it is empty. A key still missing gets the
     * placeholder. It then registers the rule dataId for polling and the callback under the key.
     * Errors are logged and return whatever was found so far.
     */
    private String getRuleDynamicInternal0(String vgroupName, String key, IConfigCallback callback,
                                           ConcurrentHashMap<String, String> vgroupRuleCache,
                                           ConcurrentHashMap<String, String> globalRuleCache, String prefix,
                                           ConcurrentHashMap<String, Set<IConfigCallback>> vgroupRuleCallbacks) {
        if (StringUtils.isEmpty(vgroupName) || StringUtils.isEmpty(key)) {
            return null;
        }

        String result = null;
        // For example, vgroup "orders" with the default prefix reads dataId
        // com.taobao.txc.rules.orders in TXC_GROUP.
        String dataId = prefix + vgroupName;
        try {
            ConcurrentHashMap<String, String> rulecache = null;
            if (vgroupName.equals("global")) {
                rulecache = globalRuleCache;
            } else {
                rulecache = vgroupRuleCache;
            }
            if (rulecache.containsKey(key)) {
                result = rulecache.get(key);
            } else {
                // A fetch happens only while the cache is empty; once it holds any key, a missing
                // key just gets the placeholder, and later values arrive through the long poll
                // merge.
                if (rulecache.isEmpty()) {
                    synchronized (rulecache) {
                        if (rulecache.isEmpty()) {
                            String content = getConfig(dataId, "TXC_GROUP");
                            Map<String, String> rules = new HashMap<String, String>();
                            parseRules(rules, content);
                            rulecache.putAll(rules);
                        }
                    }
                }
                // Marks the key as looked up so getRuleValue0 does not repeat the lookup.
                if (!rulecache.containsKey(key)) {
                    synchronized (rulecache) {
                        if (!rulecache.containsKey(key)) {
                            rulecache.put(key, FAKE_CONTENT);
                        }
                    }
                }
            }
            if (result == null) {
                result = rulecache.get(key);
            }
            // Runs on every lookup, including cache hits; the sets keep a callback once.
            addRuleListener(key, dataId, "TXC_GROUP", callback, vgroupRuleCallbacks);
        } catch (Exception e) {
            logger.error("", String.format("failed to get rule %s of %s", key, dataId), e);
        }

        return result;
    }

    /**
     * Rule caches for a separate dataId prefix, kept per vgroup name. Entries are gathered by
     * preProcessRules during a poll pass and installed by mergeRulesAndNotify at its end.
     */
    private class MultiRuleConfig {

        /**
         * Batch maps filled by preProcessRules; set to null after each merge.
         */
        private ConcurrentHashMap<String, String> globalRules;
        private Map<String, ConcurrentHashMap<String, String>> vgroupRules;
        /**
         * Installed rules per vgroup name; a lookup for an unknown name adds an empty map first.
         */
        private Map<String, ConcurrentHashMap<String, String>> vgroupRuleCaches = new Hashtable<String, ConcurrentHashMap<String,
                String>>();
        private ConcurrentHashMap<String, String> globalRuleCache = new ConcurrentHashMap<String, String>();
        private String prefix;
        /**
         * Number of entries preprocessed since the last merge; zero means the next entry starts a
         * fresh batch.
         */
        private int preCount = 0;

        public MultiRuleConfig(String prefix) {
            this.prefix = prefix;
        }

        /**
         * Creates the vgroup's cache on first use under the table lock, then resolves through
         * getRuleValue0 with this prefix and the current global cache.
         */
        public String getRuleValue(String vgroupName, String key) {
            if (!vgroupRuleCaches.containsKey(vgroupName)) {
                synchronized (vgroupRuleCaches) {
                    if (!vgroupRuleCaches.containsKey(vgroupName)) {
                        vgroupRuleCaches.put(vgroupName, new ConcurrentHashMap<String, String>());
                    }
                }
            }
            ConcurrentHashMap<String, String> vgroupRuleCache = vgroupRuleCaches.get(vgroupName);
            return getRuleValue0(vgroupName, key, vgroupRuleCache, globalRuleCache, this.prefix);
        }

        /**
         * Installs the batch: each non-empty vgroup map replaces that vgroup's cache, and the
         * global map replaces the global cache only if it is non-empty. A vgroup absent from the
         * batch keeps its old rules.
         */
        public void mergeRulesAndNotify() {
            // Reset first so the next preProcessRules call starts new batch maps.
            preCount = 0;
            if (this.vgroupRules != null && !this.vgroupRules.isEmpty()) {
                for (Map.Entry<String, ConcurrentHashMap<String, String>> entry : this.vgroupRules.entrySet()) {
                    String vgroup = entry.getKey();
                    ConcurrentHashMap<String, String> rules = entry.getValue();
                    if (rules == null || rules.isEmpty()) {
                        continue;
                    }
                    try {
                        mergeRulesAndNotify(vgroup, rules, this.globalRules);
                    } catch (Throwable e) {
                        logger.error("", String.format("failed to notify rules of %s", vgroup), e);
                    }
                    // Installed even if the notify step threw, since the error is caught and only
                    // logged.
                    vgroupRuleCaches.put(vgroup, rules);
                }
            }
            this.vgroupRules = null;
            // The batch map itself becomes the cache; nothing else holds it after globalRules is
            // cleared below.
            if (this.globalRules != null && !this.globalRules.isEmpty()) {
                this.globalRuleCache = this.globalRules;
            }
            this.globalRules = null;
        }

        private void mergeRulesAndNotify(String vgroup, Map<String, String> vgroupRules, Map<String, String> globalRules) {
        }

        /**
         * Accepts only TXC_GROUP entries whose dataId starts with the prefix; the suffix is the
         * vgroup name, and "global" selects the global map. Returns true when the entry was
         * parsed.
         */
        public boolean preProcessRules(String group, String dataId, String content) {
            // The first entry after a merge, or ever, creates fresh batch maps so rules from
            // earlier passes do not carry over.
            if (preCount == 0) {
                this.vgroupRules = new HashMap<String, ConcurrentHashMap<String, String>>();
                this.globalRules = new ConcurrentHashMap<String, String>();
            }
            preCount++;
            if (dataId.startsWith(this.prefix) && group.equals("TXC_GROUP")) {
                // For example, with prefix "p." the dataId "p.orders" yields vgroup "orders" and
                // "p.global" yields the global rules.
                String vgroup = dataId.substring(this.prefix.length());
                assert (vgroup.length() > 0);
                if (vgroup.equals("global")) {
                    if (this.globalRules == null) {
                        this.globalRules = new ConcurrentHashMap<String, String>();
                    }
                    parseRules(this.globalRules, content);
                    return true;
                }
                if (this.vgroupRules == null) {
                    this.vgroupRules = new HashMap<String, ConcurrentHashMap<String, String>>();
                }
                if (!this.vgroupRules.containsKey(vgroup)) {
                    this.vgroupRules.put(vgroup, new ConcurrentHashMap<String, String>());
                }
                parseRules(this.vgroupRules.get(vgroup), content);
                return true;
            }
            return false;
        }
    }

    public static void main(String[] args) {
    }
}
