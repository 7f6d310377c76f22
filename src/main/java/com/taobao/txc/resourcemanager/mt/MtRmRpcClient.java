package com.taobao.txc.resourcemanager.mt;

import com.taobao.txc.resourcemanager.RmRpcClient;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * RM client of MT branches: its own channels, registered with the MT branch names as customer keys,
 * so the server sends those branches here. It leaves RmRpcClient's instance alone.
 */
public class MtRmRpcClient extends RmRpcClient {
    /**
     * Separate from RmRpcClient's instance; set once by double-checked locking, hence volatile.
     */
    static volatile MtRmRpcClient instance;

    public MtRmRpcClient(ThreadPoolExecutor txcCommonThreadPoolExecutor) {
        super(txcCommonThreadPoolExecutor);
    }

    /**
     * Only the first call's executor is used; later calls return the existing client.
     */
    public static MtRmRpcClient getInstance(ThreadPoolExecutor txcCommonThreadPoolExecutor) {
        if (instance == null) {
            synchronized (MtRmRpcClient.class) {
                if (instance == null) {
                    instance = new MtRmRpcClient(txcCommonThreadPoolExecutor);
                }
            }
        }
        return instance;
    }

    @Override
    public void init() {
        // Keys must be set before super.init() so the registration carries the MT branch names.
        setCustomerKeys(MtResourceManager.branchKeys());
        super.init();
    }
}
