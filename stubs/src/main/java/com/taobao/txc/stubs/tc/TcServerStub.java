// Stands in for the transaction coordinator (TC) server: Netty on 127.0.0.1 speaking the client's
// frames. Hands out xids carrying its own address, registers resource managers by db key and
// channel, registers branches and their row locks, keeps branch status, udata and retry SQL, and on
// global commit / rollback calls every branch's resource manager and waits for its answer.
package com.taobao.txc.stubs.tc;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.NetUtil;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.message.AbstractResultMessage;
import com.taobao.txc.common.message.BeginMessage;
import com.taobao.txc.common.message.BeginResultMessage;
import com.taobao.txc.common.message.BeginRetryBranchMessage;
import com.taobao.txc.common.message.BeginRetryBranchResultMessage;
import com.taobao.txc.common.message.BranchCommitMessage;
import com.taobao.txc.common.message.BranchCommitResultMessage;
import com.taobao.txc.common.message.BranchRollbackMessage;
import com.taobao.txc.common.message.BranchRollbackResultMessage;
import com.taobao.txc.common.message.GlobalCommitMessage;
import com.taobao.txc.common.message.GlobalCommitResultMessage;
import com.taobao.txc.common.message.GlobalRollbackMessage;
import com.taobao.txc.common.message.GlobalRollbackResultMessage;
import com.taobao.txc.common.message.QueryLockMessage;
import com.taobao.txc.common.message.QueryLockResultMessage;
import com.taobao.txc.common.message.RedressMessage;
import com.taobao.txc.common.message.RedressResultMessage;
import com.taobao.txc.common.message.RegisterMessage;
import com.taobao.txc.common.message.RegisterResultMessage;
import com.taobao.txc.common.message.ReportStatusMessage;
import com.taobao.txc.common.message.ReportStatusResultMessage;
import com.taobao.txc.common.message.ReportUdataMessage;
import com.taobao.txc.common.message.ReportUdataResultMessage;
import com.taobao.txc.common.message.ResultCode;
import com.taobao.txc.common.message.TxcMergeMessage;
import com.taobao.txc.common.message.TxcMergeResultMessage;
import com.taobao.txc.common.message.TxcMessage;
import com.taobao.txc.common.message.TxcMsgHandler;
import com.taobao.txc.common.message.TxcMsgVisitor;
import com.taobao.txc.rpc.api.ServerMessageListener;
import com.taobao.txc.rpc.impl.RegisterRmMessage;
import com.taobao.txc.rpc.impl.RegisterRmResultMessage;
import com.taobao.txc.rpc.impl.RegisterTmMessage;
import com.taobao.txc.rpc.impl.RpcEndpoint;
import com.taobao.txc.rpc.impl.TxcMessageCodec;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.util.concurrent.DefaultThreadFactory;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class TcServerStub implements TxcMsgHandler, TxcMsgVisitor, ServerMessageListener {

    private static final LoggerWrap logger = LoggerInit.logger;

    private static final String VERSION = "tc-stand-in-1";

    private static final long BRANCH_TIMEOUT = 30 * 1000;

    private static final int OK = ResultCode.OK.getValue();

    private static class Branch {
        private final long branchId;
        private final String key;
        private final byte commitMode;
        private final String clientId;
        private final String retrySql;
        private volatile String udata;
        private volatile boolean phaseOneFailed;
        private volatile int status;
        private volatile String statusMsg;

        private Branch(long branchId, String key, byte commitMode, String clientId, String retrySql) {
            this.branchId = branchId;
            this.key = key;
            this.commitMode = commitMode;
            this.clientId = clientId;
            this.retrySql = retrySql;
        }
    }

    private static class Tran {
        private final long tranId;
        private final long timeout;
        private final String txcInst;
        private final List<Branch> branches = new ArrayList<Branch>();

        private Tran(long tranId, long timeout, String txcInst) {
            this.tranId = tranId;
            this.timeout = timeout;
            this.txcInst = txcInst;
        }
    }

    @ChannelHandler.Sharable
    private class Endpoint extends RpcEndpoint {
        private Endpoint() {
            super(new ThreadPoolExecutor(8, 8, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                new DefaultThreadFactory("tc-stand-in", true)));
        }

        @Override
        public void dispatch(long msgId, ChannelHandlerContext ctx, Object body) {
            onMessage(msgId, ctx.channel(), body);
        }
    }

    private final int port;
    private final AtomicLong ids = new AtomicLong(System.currentTimeMillis());
    private final Map<Long, Tran> trans = new ConcurrentHashMap<Long, Tran>();
    /** row key "dbKey^table^pk" -> transaction holding it; guarded by itself */
    private final Map<String, Long> locks = new HashMap<String, Long>();
    private final Map<String, Channel> clients = new ConcurrentHashMap<String, Channel>();
    /** db key -> address of the resource manager that registered it last */
    private final Map<String, String> resourceClients = new ConcurrentHashMap<String, String>();
    private final Endpoint endpoint = new Endpoint();
    private final ChannelGroup channels = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);
    private NioEventLoopGroup bossGroup;
    private NioEventLoopGroup workerGroup;
    private Channel serverChannel;

    public TcServerStub(int port) {
        this.port = port;
    }

    public TcServerStub start() {
        bossGroup = new NioEventLoopGroup(1, new DefaultThreadFactory("tc-stand-in-boss", true));
        workerGroup = new NioEventLoopGroup(2, new DefaultThreadFactory("tc-stand-in-nio", true));
        serverChannel = new ServerBootstrap().group(bossGroup, workerGroup).channel(NioServerSocketChannel.class)
            .childHandler(new ChannelInitializer<SocketChannel>() {
                @Override
                public void initChannel(SocketChannel ch) {
                    channels.add(ch);
                    ch.pipeline().addLast(new TxcMessageCodec(), endpoint);
                }
            }).bind("127.0.0.1", port).syncUninterruptibly().channel();
        logger.info("TC stand-in listening on " + getAddress());
        return this;
    }

    public int getPort() {
        return ((InetSocketAddress) serverChannel.localAddress()).getPort();
    }

    public String getAddress() {
        return "127.0.0.1:" + getPort();
    }

    public synchronized void stop() {
        if (!serverChannel.isOpen()) {
            return;
        }
        serverChannel.close().syncUninterruptibly();
        channels.close().awaitUninterruptibly();
        bossGroup.shutdownGracefully(0, 1, TimeUnit.SECONDS);
        workerGroup.shutdownGracefully(0, 1, TimeUnit.SECONDS);
        endpoint.destroy();
    }

    // ---- ServerMessageListener: every request arrives here, off the I/O thread ----

    @Override
    public void onMessage(long msgId, Channel channel, Object request) {
        String clientId = NetUtil.toStringAddress(channel.remoteAddress());
        clients.put(clientId, channel);
        if (request instanceof RegisterRmMessage) {
            for (String key : ((RegisterRmMessage) request).getDbKeys().split(",")) {
                resourceClients.put(key, clientId);
            }
            endpoint.sendResponse(msgId, channel, registered());
        } else if (request instanceof RegisterTmMessage) {
            endpoint.sendResponse(msgId, channel, registered());
        } else {
            AbstractResultMessage[] results = new AbstractResultMessage[1];
            handleMessage(0, null, null, null, clientId, (TxcMessage) request, results, 0);
            if (results[0] != null) {
                endpoint.sendResponse(msgId, channel, results[0]);
            }
        }
    }

    @Override
    public void onMessage(long msgId, String group, String domain, String serverAddress, String clientAddress,
                          Object request) {
        onMessage(msgId, channelOf(domain, clientAddress), request);
    }

    private static RegisterRmResultMessage registered() {
        RegisterRmResultMessage result = new RegisterRmResultMessage();
        result.setResult(true);
        result.setVersion(VERSION);
        return result;
    }

    // ---- TxcMsgVisitor: the message picks its own handler overload ----

    @Override
    public void handleMessage(long transactionId, String appName, String group, String resourceId, String clientId,
                              TxcMessage msg, AbstractResultMessage[] resArr, int pos) {
        msg.handleMessage(transactionId, appName, group, resourceId, clientId, this, resArr, pos);
    }

    // ---- TxcMsgHandler ----

    @Override
    public void handleMessage(long transactionId, String appName, String group, String resourceId, String clientId,
                              BeginMessage msg, AbstractResultMessage[] resArr, int pos) {
        long tranId = ids.incrementAndGet();
        trans.put(tranId, new Tran(tranId, msg.getTimeout(), msg.getTxcInst()));
        BeginResultMessage result = new BeginResultMessage();
        result.setResult(OK);
        result.setXid(getAddress() + ":" + tranId);
        resArr[pos] = result;
    }

    @Override
    public void handleMessage(long transactionId, String appName, String group, String resourceId, String clientId,
                              RegisterMessage msg, AbstractResultMessage[] resArr, int pos) {
        RegisterResultMessage result = new RegisterResultMessage();
        resArr[pos] = result;
        Branch branch = addBranch(msg.getTranId(), msg.getKey(), msg.getBusinessKey(), msg.getCommitMode(), clientId, null,
            result);
        if (branch != null) {
            result.setBranchId(branch.branchId);
        }
    }

    @Override
    public void handleMessage(long transactionId, String appName, String group, String resourceId, String clientId,
                              BeginRetryBranchMessage msg, AbstractResultMessage[] resArr, int pos) {
        BeginRetryBranchResultMessage result = new BeginRetryBranchResultMessage();
        resArr[pos] = result;
        Branch branch = addBranch(msg.getTranId(), msg.getDbName(), null, msg.getCommitMode(), clientId, msg.getSql(), result);
        if (branch != null) {
            result.setBranchId(branch.branchId);
        }
    }

    @Override
    public void handleMessage(long transactionId, String appName, String group, String resourceId, String clientId,
                              ReportStatusMessage msg, AbstractResultMessage[] resArr, int pos) {
        ReportStatusResultMessage result = new ReportStatusResultMessage();
        resArr[pos] = result;
        Branch branch = findBranch(msg.getTranId(), msg.getBranchId(), result);
        if (branch != null) {
            branch.phaseOneFailed = !msg.isSuccess();
            if (msg.getUdata() != null) {
                branch.udata = msg.getUdata();
            }
        }
    }

    @Override
    public void handleMessage(long transactionId, String appName, String group, String resourceId, String clientId,
                              ReportUdataMessage msg, AbstractResultMessage[] resArr, int pos) {
        ReportUdataResultMessage result = new ReportUdataResultMessage();
        resArr[pos] = result;
        Branch branch = findBranch(msg.getTranId(), msg.getBranchId(), result);
        if (branch != null) {
            branch.udata = msg.getUdata();
        }
    }

    @Override
    public void handleMessage(long transactionId, String appName, String group, String resourceId, String clientId,
                              QueryLockMessage msg, AbstractResultMessage[] resArr, int pos) {
        QueryLockResultMessage result = new QueryLockResultMessage();
        resArr[pos] = result;
        String conflict;
        synchronized (locks) {
            conflict = findConflict(msg.getTranId(), rowKeys(msg.getKey(), msg.getBusinessKey()));
        }
        if (conflict == null) {
            result.setResult(OK);
        } else {
            fail(result, ResultCode.LOGICERROR, "query lock failed, " + conflict);
        }
    }

    @Override
    public void handleMessage(long transactionId, String appName, String group, String resourceId, String clientId,
                              TxcMergeMessage msg, AbstractResultMessage[] resArr, int pos) {
        AbstractResultMessage[] results = new AbstractResultMessage[msg.msgs.size()];
        for (int i = 0; i < results.length; i++) {
            try {
                handleMessage(transactionId, appName, group, resourceId, clientId, msg.msgs.get(i), results, i);
            } catch (RuntimeException e) {
                logger.error("", "TC stand-in failed on " + msg.msgs.get(i), e);
            }
        }
        TxcMergeResultMessage result = new TxcMergeResultMessage();
        result.setResult(OK);
        result.setMsgs(results);
        resArr[pos] = result;
    }

    @Override
    public void handleMessage(long transactionId, String appName, String group, String resourceId, String clientId,
                              GlobalCommitMessage msg, AbstractResultMessage[] resArr, int pos) {
        GlobalCommitResultMessage result = new GlobalCommitResultMessage();
        resArr[pos] = result;
        Tran tran = findTran(msg.getTranId(), result);
        if (tran == null) {
            return;
        }
        List<Branch> branches = branchesOf(tran);
        boolean phaseOneFailed = false;
        for (Branch branch : branches) {
            phaseOneFailed |= branch.phaseOneFailed;
        }
        String error = phaseOneFailed ? rollbackBranches(tran, branches) : commitBranches(tran, branches);
        end(tran);
        if (phaseOneFailed) {
            fail(result, ResultCode.LOGICERROR, "a branch failed in phase one, transaction " + tran.tranId
                + " was rolled back" + (error == null ? "" : ": " + error));
        } else if (error != null) {
            fail(result, ResultCode.SYSTEMERROR, error);
        } else {
            result.setResult(OK);
        }
    }

    @Override
    public void handleMessage(long transactionId, String appName, String group, String resourceId, String clientId,
                              GlobalRollbackMessage msg, AbstractResultMessage[] resArr, int pos) {
        GlobalRollbackResultMessage result = new GlobalRollbackResultMessage();
        resArr[pos] = result;
        rollback(msg.getTranId(), result);
    }

    /**
     * Redress ends a transaction left open: it is rolled back.
     */
    @Override
    public void handleMessage(long transactionId, String appName, String group, String resourceId, String clientId,
                              RedressMessage msg, AbstractResultMessage[] resArr, int pos) {
        RedressResultMessage result = new RedressResultMessage();
        resArr[pos] = result;
        rollback(msg.getTranId(), result);
    }

    @Override
    public void handleMessage(long transactionId, String appName, String group, String resourceId, String clientId,
                              BranchCommitResultMessage msg, AbstractResultMessage[] resArr, int pos) {
        for (int i = 0; i < msg.getBranchIds().size(); i++) {
            record(msg.getTranIds().get(i), msg.getBranchIds().get(i), msg);
        }
    }

    @Override
    public void handleMessage(long transactionId, String appName, String group, String resourceId, String clientId,
                              BranchRollbackResultMessage msg, AbstractResultMessage[] resArr, int pos) {
        record(msg.getTranId(), msg.getBranchId(), msg);
    }

    // ---- coordinator state ----

    /**
     * The channel of the resource manager that registered dbKey, else the one at clientAddress.
     */
    private Channel channelOf(String dbKey, String clientAddress) {
        String owner = dbKey == null ? null : resourceClients.get(dbKey);
        Channel channel = owner == null ? null : clients.get(owner);
        if ((channel == null || !channel.isActive()) && clientAddress != null) {
            channel = clients.get(clientAddress);
        }
        if (channel == null || !channel.isActive()) {
            throw new TxcException("no resource manager connected for " + dbKey);
        }
        return channel;
    }

    private Branch addBranch(long tranId, String key, String lockKeys, byte commitMode, String clientId, String retrySql,
                             AbstractResultMessage result) {
        Tran tran = findTran(tranId, result);
        if (tran == null) {
            return null;
        }
        List<String> rows = rowKeys(key, lockKeys);
        synchronized (locks) {
            String conflict = findConflict(tranId, rows);
            if (conflict != null) {
                fail(result, ResultCode.LOGICERROR, "get local lock failed, " + conflict);
                return null;
            }
            for (String row : rows) {
                locks.put(row, tranId);
            }
        }
        Branch branch = new Branch(ids.incrementAndGet(), key, commitMode, clientId, retrySql);
        synchronized (tran) {
            tran.branches.add(branch);
        }
        result.setResult(OK);
        return branch;
    }

    /**
     * "t1:1,2;t2:3+a" on db key k gives the rows k^t1^1, k^t1^2, k^t2^3+a.
     */
    private static List<String> rowKeys(String key, String lockKeys) {
        List<String> rows = new ArrayList<String>();
        if (lockKeys == null) {
            return rows;
        }
        for (String tableKeys : lockKeys.split(";")) {
            int i = tableKeys.indexOf(':');
            if (i < 0) {
                continue;
            }
            for (String pk : tableKeys.substring(i + 1).split(",")) {
                rows.add(key + "^" + tableKeys.substring(0, i) + "^" + pk);
            }
        }
        return rows;
    }

    private String findConflict(long tranId, List<String> rows) {
        for (String row : rows) {
            Long holder = locks.get(row);
            if (holder != null && holder != tranId) {
                return row + " is locked by transaction " + holder;
            }
        }
        return null;
    }

    private Tran findTran(long tranId, AbstractResultMessage result) {
        Tran tran = trans.get(tranId);
        if (tran == null) {
            fail(result, ResultCode.LOGICERROR, "transaction " + tranId + " is not open");
        }
        return tran;
    }

    private Branch findBranch(long tranId, long branchId, AbstractResultMessage result) {
        Tran tran = findTran(tranId, result);
        if (tran != null) {
            for (Branch branch : branchesOf(tran)) {
                if (branch.branchId == branchId) {
                    result.setResult(OK);
                    return branch;
                }
            }
            fail(result, ResultCode.LOGICERROR, "branch " + branchId + " of transaction " + tranId + " is unknown");
        }
        return null;
    }

    private static List<Branch> branchesOf(Tran tran) {
        synchronized (tran) {
            return new ArrayList<Branch>(tran.branches);
        }
    }

    private void record(long tranId, long branchId, AbstractResultMessage answer) {
        Tran tran = trans.get(tranId);
        for (Branch branch : tran == null ? Collections.<Branch>emptyList() : branchesOf(tran)) {
            if (branch.branchId == branchId) {
                branch.statusMsg = answer.getMsg();
                branch.status = answer.getResult();
            }
        }
    }

    private String commitBranches(Tran tran, List<Branch> branches) {
        StringBuilder errors = new StringBuilder();
        for (Branch branch : branches) {
            BranchCommitMessage message = new BranchCommitMessage();
            message.setServerAddr(getAddress());
            message.setBranchIds(Collections.singletonList(branch.branchId));
            message.setTranIds(Collections.singletonList(tran.tranId));
            message.setDbName(branch.key);
            message.setUdata(branch.udata);
            message.setCommitMode(branch.commitMode);
            message.setRetrySql(branch.retrySql);
            callBranch(tran, branch, message, errors);
        }
        return errors.length() == 0 ? null : errors.toString();
    }

    private String rollbackBranches(Tran tran, List<Branch> branches) {
        StringBuilder errors = new StringBuilder();
        for (int i = branches.size() - 1; i >= 0; i--) {
            Branch branch = branches.get(i);
            BranchRollbackMessage message = new BranchRollbackMessage();
            message.setServerAddr(getAddress());
            message.setBranchId(branch.branchId);
            message.setTranId(tran.tranId);
            message.setDbName(branch.key);
            message.setUdata(branch.udata);
            message.setCommitMode(branch.commitMode);
            message.setIsDelLock((byte) 1);
            callBranch(tran, branch, message, errors);
        }
        return errors.length() == 0 ? null : errors.toString();
    }

    /**
     * Sends a phase-two message to the branch's resource manager and records its answer.
     */
    private void callBranch(Tran tran, Branch branch, Object message, StringBuilder errors) {
        branch.status = 0;
        try {
            Object answer = endpoint.invoke(null, channelOf(branch.key, branch.clientId), message, BRANCH_TIMEOUT);
            if (answer instanceof TxcMessage) {
                handleMessage(tran.tranId, null, null, branch.key, branch.clientId, (TxcMessage) answer, null, 0);
            }
            if (branch.status != OK) {
                branch.statusMsg = branch.statusMsg == null ? "answer " + answer : branch.statusMsg;
            }
        } catch (Exception e) {
            branch.statusMsg = e.toString();
        }
        if (branch.status != OK) {
            errors.append(errors.length() == 0 ? "" : "; ").append("branch ").append(branch.branchId).append(" on ")
                .append(branch.key).append(": ").append(branch.statusMsg);
        }
    }

    private void rollback(long tranId, AbstractResultMessage result) {
        Tran tran = findTran(tranId, result);
        if (tran == null) {
            return;
        }
        String error = rollbackBranches(tran, branchesOf(tran));
        end(tran);
        if (error != null) {
            fail(result, ResultCode.SYSTEMERROR, error);
        } else {
            result.setResult(OK);
        }
    }

    private void end(Tran tran) {
        trans.remove(tran.tranId);
        synchronized (locks) {
            locks.values().removeIf(holder -> holder == tran.tranId);
        }
        logger.info("TC stand-in ended transaction " + tran.tranId + " (" + tran.txcInst + ", timeout " + tran.timeout + ")");
    }

    private static void fail(AbstractResultMessage result, ResultCode code, String msg) {
        result.setResult(code.getValue());
        result.setMsg(msg);
    }

    /**
     * Port: args[0], else -Dtxc.tc.port, else an ephemeral one; runs until killed.
     */
    public static void main(String[] args) throws InterruptedException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("txc.tc.port", "0"));
        TcServerStub stub = new TcServerStub(port).start();
        System.out.println("TC stand-in at " + stub.getAddress());
        Thread.currentThread().join();
    }
}
