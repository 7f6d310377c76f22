package com.taobao.txc.resourcemanager;

import com.taobao.txc.client.TxcTransaction;
import com.taobao.txc.common.CommitMode;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.common.TxcXID;
import com.taobao.txc.common.message.AbstractResultMessage;
import com.taobao.txc.common.message.RegisterMessage;
import com.taobao.txc.common.message.RegisterResultMessage;
import com.taobao.txc.common.message.ReportUdataMessage;
import com.taobao.txc.common.message.ReportUdataResultMessage;
import com.taobao.txc.common.message.ResultCode;
import com.taobao.txc.rpc.impl.RpcEndpoint;
import com.taobao.txc.stubs.StandIns;
import com.taobao.txc.stubs.tc.TcServerStub;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RmRpcClientTest {

    /**
     * This is the numeric result code every successful answer must carry.
     */
    private static final int OK = ResultCode.OK.getValue();

    private static StandIns standIns;
    private static TcServerStub restartedTc;
    private static TxcTransaction tx;
    private static RmRpcClient rm;
    /** phase-two calls the resource manager got, as "method[args]" */
    private static final List<String> calls = new CopyOnWriteArrayList<String>();

    @BeforeClass
    public static void setUp() {
        standIns = StandIns.start("rm_group");
        tx = TxcTransaction.getInstance("test_app", "rm_group", 0, "ak", "sk");
        rm = RmRpcClient.getInstance(new ThreadPoolExecutor(8, 8, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>()));
        rm.setAppName("test_app");
        rm.init();
        TxcRMMessageListener listener = new TxcRMMessageListener();
        listener.setRmRpcClient(rm);
        // The proxy stands in for the real ResourceManager. Each call is stored as its method name
        // followed by its argument list, and each returns null.
        listener.setResourceManager((ResourceManager) Proxy.newProxyInstance(ResourceManager.class.getClassLoader(),
            new Class<?>[] {ResourceManager.class}, (proxy, method, args) -> {
                calls.add(method.getName() + Arrays.asList(args));
                return null;
            }));
        listener.init();
    }

    @AfterClass
    public static void tearDown() {
        standIns.stop();
        if (restartedTc != null) {
            restartedTc.stop();
        }
    }

    @Before
    public void clearCalls() {
        // A test that failed may have left an xid bound to this thread. Unbinding here keeps that
        // xid out of the next test.
        TxcContext.unbind();
        calls.clear();
    }

    /**
     * A registered branch gets an id; its udata comes back in the BranchCommit that reaches the
     * listener before the global commit returns.
     */
    @Test
    public void branchIsCommittedThroughTheListener() throws Exception {
        String xid = begin();
        TxcContext.bind(xid, null);
        // The xid is bound before invoke so the call runs inside that global transaction.
        RegisterResultMessage registered = (RegisterResultMessage) rm.invoke(register(xid, "rm_db", "rm_t:1,2"), 3000);
        assertEquals(OK, registered.getResult());
        assertTrue(registered.getBranchId() > 0);
        ReportUdataMessage udata = new ReportUdataMessage();
        udata.setTranId(TxcXID.getTransactionId(xid));
        udata.setBranchId(registered.getBranchId());
        udata.setKey("rm_db");
        udata.setUdata("u1");
        assertEquals(OK, ((AbstractResultMessage) rm.invoke(udata, 3000)).getResult());
        tx.commit();
        // The branch commit carries the xid, the branch id from registration, the key and the
        // udata reported above, in that argument order.
        assertEquals(Arrays.asList("branchCommit[" + xid + ", " + registered.getBranchId() + ", rm_db, u1, 1, null]"), calls);
    }

    /**
     * Requests queued while the merge worker is held go out as one merge message; each caller
     * gets the answer to its own request.
     */
    @Test
    public void mergedRequestsAreAnsweredInOrder() throws Exception {
        final String xid = begin();
        final String server = TxcXID.getServerAddress(xid);
        // This branch is registered before the merge, which is why the final count is nine
        // commits: this one plus the eight from the loop.
        rm.invoke(server, register(xid, "rm_db", null), 3000);
        Object mergeLock = field("mergeLock");
        Map<?, ?> baskets = (Map<?, ?>) field("rmBasketMap");
        ExecutorService threads = Executors.newFixedThreadPool(16);
        List<Future<Object>> answers = new ArrayList<Future<Object>>();
        // Holding mergeLock stops the merge worker from draining the basket. All sixteen requests
        // therefore pile up in the basket for this server before anything is sent.
        synchronized (mergeLock) {
            for (int i = 0; i < 16; i++) {
                final int n = i;
                answers.add(threads.submit(() -> {
                    // Even-numbered threads register a branch. Odd-numbered threads report udata
                    // for branch -n, which does not exist, so each answer names its own id.
                    if (n % 2 == 0) {
                        return rm.invoke(server, register(xid, "rm_db", "rm_t:" + (100 + n)), 5000);
                    }
                    ReportUdataMessage udata = new ReportUdataMessage();
                    udata.setTranId(TxcXID.getTransactionId(xid));
                    udata.setBranchId(-n);
                    return rm.invoke(server, udata, 5000);
                }));
            }
            // The loop waits up to 500 × 10 ms, about five seconds, for all sixteen requests to
            // reach the basket.
            for (int i = 0; i < 500 && ((Collection<?>) baskets.get(server)).size() < 16; i++) {
                Thread.sleep(10);
            }
            assertEquals(16, ((Collection<?>) baskets.get(server)).size());
        }
        Set<Long> branchIds = new HashSet<Long>();
        for (int i = 0; i < 16; i++) {
            Object answer = answers.get(i).get(10, TimeUnit.SECONDS);
            if (i % 2 == 0) {
                assertEquals(OK, ((RegisterResultMessage) answer).getResult());
                branchIds.add(((RegisterResultMessage) answer).getBranchId());
            } else {
                String msg = ((ReportUdataResultMessage) answer).getMsg();
                // A udata answer for thread 3 must mention "branch -3 ". This shows that each
                // merged answer went back to the caller that sent it.
                assertTrue(msg, msg.contains("branch " + -i + " "));
            }
        }
        // The eight register calls must get eight different branch ids.
        assertEquals(8, branchIds.size());
        threads.shutdown();
        TxcContext.bind(xid, null);
        tx.commit();
        assertEquals(9, calls.size());
    }

    /**
     * After the coordinator restarts, the resource manager opens a new channel and works on.
     */
    @Test
    public void resourceManagerReconnectsAfterServerRestart() throws Exception {
        // The port is kept so the new coordinator can listen on the same address.
        int port = standIns.tc().getPort();
        String xid = begin();
        String server = TxcXID.getServerAddress(xid);
        assertEquals(OK, result(rm.invoke(server, register(xid, "rm_db", null), 3000)).getResult());
        standIns.tc().stop();
        restartedTc = new TcServerStub(port).start();
        // The pause gives the client time to notice the restart and open a new channel.
        Thread.sleep(500);
        String xid2 = begin();
        assertEquals(OK, result(rm.invoke(server, register(xid2, "rm_db", null), 3000)).getResult());
        TxcContext.bind(xid2, null);
        tx.commit();
        // Only the branch registered after the restart is committed, so there is exactly one call.
        assertEquals(1, calls.size());
    }

    /**
     * A new transaction at the coordinator, not left bound to the thread.
     */
    private static String begin() {
        // begin binds the new xid to the thread. It is unbound again so each test decides when to
        // bind it.
        tx.begin(60000);
        String xid = TxcContext.getCurrentXid();
        TxcContext.unbind();
        return xid;
    }

    private static Object field(String name) throws Exception {
        // The field is declared on RpcEndpoint. field.get only succeeds if rm is an RpcEndpoint.
        Field field = RpcEndpoint.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(rm);
    }

    private static AbstractResultMessage result(Object answer) {
        return (AbstractResultMessage) answer;
    }

    /**
     * lockKeys may be null, as in the registrations made without lock keys. Every message asks for
     * COMMIT_IN_PHASE1.
     */
    private static RegisterMessage register(String xid, String dbName, String lockKeys) {
        RegisterMessage message = new RegisterMessage();
        message.setTranId(TxcXID.getTransactionId(xid));
        message.setKey(dbName);
        message.setBusinessKey(lockKeys);
        message.setCommitMode((byte) CommitMode.COMMIT_IN_PHASE1.getValue());
        return message;
    }
}
