/*
 * Runs phase two of MT branches by reflection. setMtServices fills a static map from interface
 * class names to service objects, and init scans each interface for MtBranch methods, recording
 * the service plus its commit and rollback methods under the branch name. branchCommit and
 * branchRollback look up that record by dbName and invoke the matching method. init also pushes
 * the branch names to MtRmRpcClient as customer keys, so init must run after setMtServices.
 * reportUdata sends a ReportUdataMessage to the server in the xid.
 */
package com.taobao.txc.resourcemanager.mt;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxcXID;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.message.AbstractResultMessage;
import com.taobao.txc.common.message.ReportUdataMessage;
import com.taobao.txc.common.message.ResultCode;
import com.taobao.txc.resourcemanager.TxcBaseResourceManagerImpl;
import com.taobao.txc.rpc.api.TxcClientMessageSender;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Resource manager of MT branches: phase two calls the commit or rollback method the service's
 * MtBranch names. Services, branches and the message sender are static, so a Spring bean of this
 * class and getTxcResourceManager() share them.
 */
public class MtResourceManager extends TxcBaseResourceManagerImpl {
    private static final LoggerWrap logger = LoggerInit.logger;
    /**
     * Keys are fully qualified interface names, resolved by init; values are the objects whose
     * methods are invoked.
     */
    private static final Map<String, Object> mtServices = new ConcurrentHashMap<String, Object>();
    /**
     * branch name -> {service, commit method, rollback method}
     */
    private static final Map<String, Object[]> branches = new ConcurrentHashMap<String, Object[]>();
    /**
     * Static, so a sender set through any instance is seen by all of them.
     */
    private static volatile TxcClientMessageSender sender;

    public MtResourceManager() {
    }

    /**
     * The cast assumes the base class registered an MtResourceManager under MT.
     */
    public static MtResourceManager getTxcResourceManager() {
        return (MtResourceManager) getInstance(MT);
    }

    /**
     * Adds entries without clearing earlier ones, and an existing key is overwritten; the branch
     * table changes only when init runs.
     */
    public void setMtServices(Map<String, Object> services) {
        mtServices.putAll(services);
    }

    /**
     * Builds the branch table from the services' interfaces; safe to run again.
     */
    public void init() {
        for (Map.Entry<String, Object> e : mtServices.entrySet()) {
            Class<?> iface;
            try {
                // A missing class stops init with a TxcException, and branches found earlier in
                // this pass stay recorded.
                iface = ClassUtils.getClass(e.getKey());
            } catch (ClassNotFoundException ex) {
                throw new TxcException(ex, "MT service interface not found: " + e.getKey());
            }
            // getMethods includes inherited public methods, so annotations declared on a
            // super-interface are found too.
            for (Method m : iface.getMethods()) {
                MtBranch mb = m.getAnnotation(MtBranch.class);
                if (mb == null) {
                    continue;
                }
                try {
                    // Indexes 1 and 2 hold commit and rollback, matching the which values in
                    // callBranch. A second branch with the same name replaces the first.
                    branches.put(mb.name(), new Object[] {e.getValue(),
                        iface.getMethod(mb.commitMethod(), String.class, long.class, String.class),
                        iface.getMethod(mb.rollbackMethod(), String.class, long.class, String.class)});
                } catch (NoSuchMethodException ex) {
                    throw new TxcException(ex, "MT branch " + mb.name() + " lacks its commit or rollback method");
                }
            }
        }
        // If the client is not built yet, it reads branchKeys itself in its own init.
        MtRmRpcClient client = MtRmRpcClient.instance;
        if (client != null) {
            client.setCustomerKeys(branchKeys());
        }
        logger.info("MtResourceManager branches:" + branches.keySet());
    }

    /**
     * Comma-joined names, e.g. branches pay and ship give "pay,ship" or "ship,pay", since
     * ConcurrentHashMap order is not fixed.
     */
    static String branchKeys() {
        return StringUtils.join(branches.keySet(), ',');
    }

    public boolean isMtBranch(String dbName) {
        return dbName != null && branches.containsKey(dbName);
    }

    @Override
    public TxcClientMessageSender getClientMessageSender() {
        return sender;
    }

    @Override
    public void setClientMessageSender(TxcClientMessageSender clientMessageSender) {
        sender = clientMessageSender;
    }

    @Override
    public void reportUdata(String xid, long branchId, String key, String udata, boolean reportType) throws TxcException {
        ReportUdataMessage msg = new ReportUdataMessage();
        msg.setTranId(TxcXID.getTransactionId(xid));
        msg.setBranchId(branchId);
        msg.setKey(key);
        msg.setUdata(udata);
        Object result;
        try {
            // Waits up to 3000 ms at the server address carried by the xid; any send failure
            // becomes a TxcException.
            result = getClientMessageSender().invoke(TxcXID.getServerAddress(xid), msg, 3000L);
        } catch (Exception e) {
            throw new TxcException(e, "report udata failed, branch:" + branchId);
        }
        // A null or non-result reply counts as failure, as does any code other than OK.
        if (!(result instanceof AbstractResultMessage) || ((AbstractResultMessage) result).getResult() != ResultCode.OK.getValue()) {
            throw new TxcException("report udata failed, branch:" + branchId + ", result:" + result);
        }
    }

    @Override
    public void branchCommit(String xid, long branchId, String dbName, String udata, byte commitMode, String retrySql)
        throws TxcException {
        // 1 selects the commit method; commitMode and retrySql are not used.
        callBranch(1, xid, branchId, dbName, udata);
    }

    @Override
    public void branchRollback(String xid, long branchId, String dbName, String udata, byte commitMode) throws TxcException {
        callBranch(2, xid, branchId, dbName, udata);
    }

    @Override
    public void branchRollback(String xid, long branchId, String dbName, String udata, byte commitMode, int isDelLock)
        throws TxcException {
        // isDelLock is ignored; it behaves exactly like the five-argument rollback.
        branchRollback(xid, branchId, dbName, udata, commitMode);
    }

    /**
     * MT branches hold no locks at the server.
     */
    @Override
    public void queryReadLocks(String dbName, long tranId, String lockKeys) throws TxcException {
    }

    /**
     * Calls the commit (which=1) or rollback (which=2) method; a false result is a failure.
     */
    private void callBranch(int which, String xid, long branchId, String dbName, String udata) {
        // dbName carries the MT branch name that was registered as the branch key.
        Object[] branch = branches.get(dbName);
        if (branch == null) {
            throw new TxcException("unknown MT branch:" + dbName);
        }
        Object ok;
        try {
            // branchId is boxed to Long to match the long parameter; the service object at index 0
            // is the receiver.
            ok = ((Method) branch[which]).invoke(branch[0], xid, branchId, udata);
        } catch (InvocationTargetException e) {
            // Unwraps the reflective wrapper so the service's own exception becomes the cause.
            throw new TxcException(e.getTargetException(), dbName + " " + ((Method) branch[which]).getName() + " failed");
        } catch (IllegalAccessException e) {
            throw new TxcException(e);
        }
        // Only Boolean.FALSE fails: true, null and a void method's null result all pass.
        if (Boolean.FALSE.equals(ok)) {
            throw new TxcException(dbName + " " + ((Method) branch[which]).getName() + " returned false, branch:" + branchId);
        }
    }
}
