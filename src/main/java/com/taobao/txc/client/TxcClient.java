/*
 * Builds and wires the client-side transaction parts from an app name, a server group and a mode
 * bit mask. The private constructor lets system properties override name, group and mode, and then
 * doInit picks the config source and group. doInit then sets up, by bit: the transaction-manager
 * RPC path with its application context when the SERVICE bit is clear, the AT resource manager and
 * the MT resource manager. Every RPC client it builds is handed this client's thread pool.
 * getInstance keeps one process-wide client, while createInstance builds a new one on each call.
 */
package com.taobao.txc.client;

import com.taobao.txc.client.api.TxcTransactionManager;
import com.taobao.txc.client.api.impl.TxcTransactionManagerImpl;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxcConstants;
import com.taobao.txc.common.TxcRole;
import com.taobao.txc.common.config.DiamondUtil;
import com.taobao.txc.common.config.IConfigCallback;
import com.taobao.txc.common.config.TxcConfigHolder;
import com.taobao.txc.resourcemanager.RmRpcClient;
import com.taobao.txc.resourcemanager.TxcRMMessageListener;
import com.taobao.txc.resourcemanager.TxcResourceManagerImpl;
import com.taobao.txc.resourcemanager.executor.TxcLogManager;
import com.taobao.txc.resourcemanager.mt.MtResourceManager;
import com.taobao.txc.resourcemanager.mt.MtRmRpcClient;
import com.taobao.txc.rpc.impl.RpcClient;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TxcClient {
    private static final LoggerWrap logger = LoggerInit.logger;
    /**
     * Bit flags combined with OR. Example: 3 means AT and MT, 5 means AT and SERVICE, 7 all three.
     */
    public static final int AT_MODE=1, MT_MODE=2, SERVICE_MODE=4;
    private static volatile TxcClient txcClient=null;

    /**
     * Keys from the constructor. readAccessKey and readSecretKey fall back to system properties
     * when these are null or empty.
     */
    private String accessKey ;
    private String secretKey ;

    public static TxcClient getInstance(String txcAppName, String txcServerGroup, int mode) {
        return getInstance(txcAppName, txcServerGroup, mode, new HashSet<>(),null,null,0);
    }

    public static TxcClient getInstance(String txcAppName, String txcServerGroup, int mode,int clientType) {
        return getInstance(txcAppName, txcServerGroup, mode, new HashSet<>(),null,null,clientType);
    }

    //根据传来的ak,sk初始化客户端
    public static TxcClient getInstance(String txcAppName, String txcServerGroup, int mode,String ak, String sk) {
        return getInstance(txcAppName, txcServerGroup, mode, new HashSet<>(),ak,sk,0);
    }

    //根据传来的ak,sk初始化客户端
    public static TxcClient getInstance(String txcAppName, String txcServerGroup, int mode,String ak, String sk,int clientType) {
        return getInstance(txcAppName, txcServerGroup, mode, new HashSet<>(),ak,sk,clientType);
    }


    /**
     * Bypasses the singleton: each call runs a full doInit and leaves the shared txcClient field
     * untouched.
     */
    public static TxcClient createInstance(String txcAppName, String txcServerGroup, int mode, Set<String> txcInsts, String ak, String sk, int clientType) {
        return new TxcClient(txcAppName, txcServerGroup, mode, txcInsts, ak, sk, clientType);
    }

    /**
     * Double-checked lazy singleton. Only the first caller's arguments take effect; later calls
     * return the same client and ignore their arguments. The field is volatile.
     */
    public static TxcClient getInstance(String txcAppName, String txcServerGroup, int mode, Set<String> txcInsts, String ak, String sk, int clientType) {
        if(txcClient ==null) {
            synchronized (TxcClient.class) {
                if(txcClient ==null) {
                    txcClient = new TxcClient(txcAppName, txcServerGroup, mode, txcInsts, ak, sk, clientType);
                }
            }
        }
        return txcClient;
    }

    /**
     * 32 core threads, up to 200. Threads above the core count are added only when the 20000-slot
     * queue is full and end after 500 s idle. When all are busy and the queue is full,
     * CallerRunsPolicy runs the task on the submitting thread instead of rejecting it.
     */
    public final ThreadPoolExecutor txcCommonThreadPoolExecutor = new ThreadPoolExecutor(
            32, 200, 500, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(20000), new ThreadPoolExecutor.CallerRunsPolicy());

    private TxcClient(String txcAppName, String txcServerGroup, int mode, Set<String> txcInsts, String accessKey, String secretKey, int clientType) {
        // System properties win over the arguments. A txc.mode value that is not an integer makes
        // Integer.parseInt throw out of the constructor.
        if(System.getProperty("txc.appname")!=null){
            txcAppName = System.getProperty("txc.appname");
        }
        if(System.getProperty("txc.servergroup")!=null){
            txcServerGroup = System.getProperty("txc.servergroup");
        }
        if(System.getProperty("txc.mode")!=null){
            String txcMode = System.getProperty("txc.mode");
            mode = Integer.parseInt(txcMode);
        }
        // Stored before doInit because doInit reads them through readAccessKey and readSecretKey.
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        doInit(txcAppName, txcServerGroup, mode, txcInsts, clientType);
    }

    private TxcTransactionManager txcTransactionManager=null;

    private RpcClient rpcClient;


    public void doInit(String txcAppName, String txcServerGroup, int mode, Set<String> txcInsts, int clientType) {
        System.out.println("client mode:"+mode+" [0:None (only be client) 1:Default Mode 2:Manual Mode 3:Default Mode & Manual Mode 5:Default Mode & Service Mode 6:Manual Mode & Service Mode 7:Default Mode & Manual Mode &Service Mode]");
        System.out.println("txcAppName:"+txcAppName);
        System.out.println("txcServerGroup:"+txcServerGroup);

        // The config source is chosen only while DiamondUtil.DEFAULT is unset; clientType 0
        // switches TxcConfigHolder to console config.
        if (DiamondUtil.DEFAULT == null) {
            if (clientType == 0) {
                TxcConfigHolder.setConsoleConfig(true);
            } else {
                DiamondUtil.current();
            }
        }
        TxcConfigHolder.setGroup(txcServerGroup);
        // True when the SERVICE bit is clear, and only then is this
        // process set up as a transaction-starting client. Example: mode 5 has the bit set, so the
        // role is PARTICIPANT.
        boolean isClientRole = (SERVICE_MODE & mode)==0;

        if (isClientRole) {
            // TxcConstants.role is a static global, so the last doInit to run decides it for the
            // whole process.
            TxcConstants.role=TxcRole.CLIENT;
            rpcClient = RpcClient.getInstance(txcCommonThreadPoolExecutor);
            rpcClient.setGroup(txcServerGroup);
            rpcClient.setClientAppName(txcAppName);
            rpcClient.setClientType(clientType);
            rpcClient.setTxcInsts(txcInsts);
            // May pass null when neither the constructor argument nor the txc.accesskey property
            // is set.
            rpcClient.setAccessKey(readAccessKey());
            rpcClient.setSecretKey(readSecretKey());
            // All setters run before init, so init sees the group, name, type, instances and keys.
            rpcClient.init();
            logger.info("RpcClient inited. client mode:"+mode+" txcAppName:"+txcAppName+ " txcServerGroup:"+txcServerGroup);
            TxcTransactionManagerImpl txcTransactionManagerImpl = TxcTransactionManagerImpl.getInstance();
            txcTransactionManagerImpl.setClientMessageSender(rpcClient);
            txcTransactionManagerImpl.init();
            txcTransactionManager=txcTransactionManagerImpl;
            // The context is built only on this path and then published to TxcClientContext, so in
            // PARTICIPANT role getTxcApplicationContext throws. init registers the degrade and
            // cluster-switch config callbacks.
            TxcApplicationContextImpl txcApplicationContext = new TxcApplicationContextImpl(txcTransactionManagerImpl);
            txcApplicationContext.init();
            TxcClientContext.setTxcApplicationContext(txcApplicationContext);

            logger.info("TxcTransactionManager inited");
            // Subscribes to the txc.dummy rule for this app name; the callback only logs what it
            // receives.
            TxcConfigHolder.getInstance().getRuleDynamic("txc.dummy", txcAppName, new IConfigCallback(){

                @Override
                public void callback(String content) {
                    logger.info(String.format("TxcClient dummy rule notified: %s", content));
                }
            });
        }else {
            TxcConstants.role=TxcRole.PARTICIPANT;
        }

        logger.info("txc role is:"+TxcConstants.role+", version:"+ "2.8.88");

        /**
         * 自动监听事务日志表的AT 事务处理模式的发往RM侧的请求
         */
        TxcRMMessageListener txcRmMessageListener = null;
        // Any mode with bit 1 sets up the AT side. For mode 3 the listener built here is reused by
        // the MT block below, which adds MT parts and calls init a second time.
        if ((AT_MODE&mode)>0) {
            RmRpcClient rmRpcClient = RmRpcClient.getInstance(txcCommonThreadPoolExecutor);
            rmRpcClient.setAppName(txcAppName);
            rmRpcClient.init();
            logger.info("RmRpcClient inited");
            TxcResourceManagerImpl txcResourceManager = TxcResourceManagerImpl.getTxcResourceManager();
            txcResourceManager.setClientMessageSender(rmRpcClient);
            txcResourceManager.setTxcSqlLogManager(new TxcLogManager());
            txcResourceManager.init();
            logger.info("TxcResourceManager inited");

            txcRmMessageListener = new TxcRMMessageListener();
            txcRmMessageListener.setRmRpcClient(rmRpcClient);
            txcRmMessageListener.setResourceManager(txcResourceManager);

            txcRmMessageListener.init();

            logger.info("AT TxcRMMessageListener inited");
        }

        // Bit 2 sets up the MT side, reusing the AT listener when one exists or creating one
        // otherwise.
        if ((MT_MODE&mode)>0) {
            MtRmRpcClient mtRmRpcClient = MtRmRpcClient.getInstance(txcCommonThreadPoolExecutor);
            mtRmRpcClient.setAppName(txcAppName);
            mtRmRpcClient.init();
            logger.info("MtRmRpcClient inited");

            MtResourceManager mtResourceManager = MtResourceManager.getTxcResourceManager();
            mtResourceManager.setClientMessageSender(mtRmRpcClient);
            mtResourceManager.init();
            logger.info("MtResourceManager inited");

            if (txcRmMessageListener == null) {
                txcRmMessageListener = new TxcRMMessageListener();
            }
            txcRmMessageListener.setMtRmRpcClient(mtRmRpcClient);
            txcRmMessageListener.setMtResourceManager(mtResourceManager);
            txcRmMessageListener.init();
            logger.info("MT TxcRMMessageListener inited");
        }
    }

    /**
     * 获取事务管理器
     */
    public TxcTransactionManager getTxcTransactionManager() {
        // Null when the SERVICE bit was set, since only the client-role path assigns it.
        return txcTransactionManager;
    }


    /**
     * 获取app key  这里用户可以自定义用来从自己的配置中心获取
     */
    public String readAccessKey() {
        // Empty counts as missing. The property value is cached in the field, so later calls
        // return it without reading properties again.
        if(accessKey!=null && !accessKey.isEmpty()){
            return accessKey;
        }
        accessKey = System.getProperty("txc.accesskey");
        return accessKey;
    }

    /**
     * 获取secret key,提供用来给使用方来自定义获取
     */
    public String readSecretKey() {
        // Same rule as readAccessKey: empty counts as missing and the property value is cached.
        if(secretKey!=null && !secretKey.isEmpty()){
            return secretKey;
        }
        secretKey = System.getProperty("txc.secretkey");
        return secretKey;
    }

    /**
     * Null in PARTICIPANT role, since only the client-role path creates it.
     */
    public RpcClient getRpcClient() {
        return rpcClient;
    }
}
