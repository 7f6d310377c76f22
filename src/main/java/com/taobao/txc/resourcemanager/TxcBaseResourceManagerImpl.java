/*
 * Shared base for resource managers. A class-level registry creates one ResourceManager per type
 * name on first request. The instance methods talk to the transaction server through a
 * TxcClientMessageSender, which must be set before use. Branch registration and status reports
 * both need the calling thread to be bound to a transaction, because each message is stamped with
 * the transaction id taken from the current xid. Registration retries only on timeout and hands
 * any final failure to the limitation helper, while status reports retry on any TxcException.
 * Subclasses can also purge old local log files through a shell command.
 */
package com.taobao.txc.resourcemanager;

import com.taobao.txc.common.CommitMode;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.common.TxcXID;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.message.RegisterMessage;
import com.taobao.txc.common.message.RegisterResultMessage;
import com.taobao.txc.common.message.ReportStatusMessage;
import com.taobao.txc.common.message.ResultCode;
import com.taobao.txc.common.util.CommandStreamReader;
import com.taobao.txc.resourcemanager.limit.ClientLimitationHelper;
import com.taobao.txc.resourcemanager.mt.MtResourceManager;
import com.taobao.txc.resourcemanager.rt.RtResourceManager;
import com.taobao.txc.rpc.api.TxcClientMessageSender;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang.StringUtils;

public abstract class TxcBaseResourceManagerImpl implements ResourceManager{
    private static final LoggerWrap logger = LoggerInit.logger;
    /**
     * Keyed by the name passed to getInstance; it is static, so all subclasses share one map and
     * each name maps to at most one instance for the process.
     */
    private static ConcurrentHashMap<String, ResourceManager> m_registry = new ConcurrentHashMap<String, ResourceManager>();
    private TxcClientMessageSender clientMessageSender;
    /**
     * Number of extra reportStatus attempts after the first; with 3, a status report is sent at
     * most four times.
     */
    private int reportRetryTime = 3;
    /**
     * Compared against an attempt counter that starts at 1, so a timed-out registration is resent
     * at most once.
     */
    private int registerMax = 2;  //will try 2 times when register branch failed.

    protected TxcBaseResourceManagerImpl() {
    }

    /**
     * The unlocked get skips the lock once the name is registered, and the second check under the
     * class lock stops two threads from both creating and storing an instance. RT maps to
     * RtResourceManager, MT to MtResourceManager, and AT or any other name to
     * TxcResourceManagerImpl, so an unknown name still yields an instance, stored under that name.
     */
    protected static ResourceManager getInstance(String name) {
        if (name == null) {
            throw new TxcException("null ResourceManager class name");
        }
        if (m_registry.get(name) == null) {
            synchronized (TxcBaseResourceManagerImpl.class) {
                if (m_registry.get(name) == null) {
                    try {
                        ResourceManager resourceManager=null;
                        if (name.compareTo(RT) == 0) {
                            resourceManager = new RtResourceManager();
                        }   else  if (name.compareTo(MT) == 0) {
                            resourceManager = new MtResourceManager();
                        } else if (name.compareTo(AT) == 0) {
                            resourceManager = new TxcResourceManagerImpl();
                        } else {
                            resourceManager = new TxcResourceManagerImpl();
                        }
                        
                        m_registry.put(name, resourceManager);
                        logger.info(String.format("TxcBaseResourceManagerImpl %s inited.", name));
                    } catch (Exception e) {
                        throw new TxcException("Error happened:" + name);
                    }
                }
            }
        }
        return m_registry.get(name);
    }

    @Override
    public int getReportRetryTime() {
        return reportRetryTime;
    }

    @Override
    public void setReportRetryTime(int reportRetryTime) {
        this.reportRetryTime = reportRetryTime;
    }

    @Override
    public TxcClientMessageSender getClientMessageSender() {
        return clientMessageSender;
    }

    @Override
    public void setClientMessageSender(TxcClientMessageSender clientMessageSender) {
        this.clientMessageSender = clientMessageSender;
    }

    /**
     * retry is the attempt number and is 1 on the first call. A non-OK result code is thrown
     * inside the try, so it reaches the catch like any other failure and leaves wrapped in a new
     * TxcException. Only a TimeoutException while retry is below registerMax recurses: attempt 1
     * times out, retry becomes 2, a second message is sent, and a second timeout is thrown because
     * 2 is not below 2.
     */
    private long register(RegisterMessage registerMessage,int retry) throws TxcException {

        if (!TxcContext.inTxcTransaction() ) {
            throw new IllegalStateException("current thread is not bind to txc transaction.");
        }

        // The transaction id comes from the thread's current xid, which is why the binding check
        // above must pass first; on a retry the fresh message is stamped again here.
        registerMessage.setTranId(TxcXID.getTransactionId(TxcContext.getCurrentXid()));

        try {
            // Waits up to 3000 ms for the server's reply; the cast expects a RegisterResultMessage
            // to come back.
            RegisterResultMessage resultMessage = (RegisterResultMessage) getClientMessageSender().invoke(registerMessage, 3000L);
            if(logger.isDebugEnabled()){logger.debug(registerMessage.toString());}
            if (resultMessage.getResult() != ResultCode.OK.getValue()) {
                //register failed.
                throw new TxcException(resultMessage.getResult(), resultMessage.getMsg());
            }
            return resultMessage.getBranchId();
        } catch(Throwable th) {
            logger.error("","invoke msg failed. " + registerMessage + ",retry:" + retry);
            if(th instanceof TimeoutException && retry < registerMax)
            {
                retry++;
                logger.info("register branch timeout,will retry:" + retry);
                // Only key, business key and commit mode are copied to the new message; the
                // transaction id is set again by the recursive call.
                RegisterMessage newRegisterMessage = new RegisterMessage();
                newRegisterMessage.setKey(registerMessage.getKey());
                newRegisterMessage.setBusinessKey(registerMessage.getBusinessKey());
                newRegisterMessage.setCommitMode(registerMessage.getCommitMode());
                return register(newRegisterMessage , retry);
            }

            //client register call failed something wrong.
            throw new TxcException(th);
        }
    }

    /**
     * Builds the message from the arguments and passes it through ClientLimitationHelper before
     * the first attempt. Every failure of the inner register, including the IllegalStateException
     * for an unbound thread, goes to handleException; if that returns normally, the caller gets 0
     * instead of a branch id.
     */
    @Override
    public long register(String key , String businessKey, CommitMode commitMode) throws TxcException {

        RegisterMessage registerMessage = new RegisterMessage();
        registerMessage.setKey(key);
        registerMessage.setBusinessKey(businessKey);
        registerMessage.setCommitMode((byte)commitMode.getValue());
        ClientLimitationHelper.getInstance().handleMessage(registerMessage);
        try{
            return register(registerMessage , 1);
        } catch(Throwable th) {
            ClientLimitationHelper.getInstance().handleException(registerMessage, th);
            return 0L;
        }
    }

    @Override
    public void reportStatus(long branchId, boolean success, String key, String udata) throws TxcException {
        // With the default of 3, attempts 1 to 4 are made: after failures with i at 1, 2 and 3 the
        // loop tries again, and a failure with i at 4 is rethrown.
        int retry = getReportRetryTime();

        int i = 1;

        while(true) {
            try {
                reportStatus(branchId, success, key, udata, i);
                break;
            } catch (TxcException e) {
                if (i <= retry) {
                    logger.error("", "reportStatus branch:" + branchId + ", retry:" + i ,e);
                    i++;
                } else {
                    logger.error("", "reportStatus failed. branch:" + branchId, e);
                    throw e;
                }
            }
        }


    }

    /**
     * report branch status to server.
     */
    private void reportStatus(long branchId, boolean success, String key, String udata, int tryTime) throws TxcException {


        if (!TxcContext.inTxcTransaction() ) {
            throw new IllegalStateException("current thread is not bind to txc transaction.");
        }


        // Every attempt checks the binding again and builds a new message, so a retry never
        // resends a message object already used.
        ReportStatusMessage reportStatusMessage = new ReportStatusMessage();
        reportStatusMessage.setBranchId(branchId);
        reportStatusMessage.setSuccess(success);
        reportStatusMessage.setKey(key);
        reportStatusMessage.setTranId(TxcXID.getTransactionId(TxcContext.getCurrentXid()));
        reportStatusMessage.setUdata(udata);

        try {
            if(logger.isDebugEnabled()){logger.debug(reportStatusMessage.toString());}
            // Passes -1 as the timeout instead of register's 3000 ms. The reply is ignored, so
            // only a thrown failure counts as an unsuccessful report, and it is wrapped so the
            // caller's retry loop catches it.
            getClientMessageSender().invoke(reportStatusMessage , -1L);

        } catch (Throwable th) {
            throw new TxcException(th);
        }
    }

    /**
     * A null argument means the default of 7 days, zero or a negative value turns cleaning off,
     * and any positive value is used as the age limit. Errors are logged and never thrown, so
     * callers are not interrupted by a failed cleanup.
     */
    protected void cleanOldTxcLog(Integer cleanOldTxcDays) {
        int cleanDays = 7;
        if(cleanOldTxcDays != null)
        {
            if(cleanOldTxcDays <= 0)
            {
                return;
            }
            cleanDays = cleanOldTxcDays;
        }

        String homedir = System.getProperty("user.home");
        // Falls back to a fixed home directory when the user.home property is missing or empty.
        if(StringUtils.isEmpty(homedir))
        {
            homedir = "/home/admin";
        }
        final String logdirstr = homedir + "/logs/txc";
        File logdir = new File(logdirstr);
        if(! logdir.exists())
        {
            logger.info("clean log failed. no dir " + logdirstr);
            return;
        }

        /**
         * 1.clean old rolled log files
         * 2.clean old txc.<pid>.log files whose java process is no longer running
         */
        StringBuilder sb = new StringBuilder();
        // find's -mtime +N matches files modified more than N whole days ago; with cleanOldTxcDays
        // of 3 the fragment becomes -mtime +3.
        sb.append("find ").append(logdirstr).append(" -mtime +").append(cleanDays);
        sb.append(" -name 'txc*.log.*' -type f -delete");
        sb.append(";");
        sb.append("find ").append(logdirstr).append(" -mtime +").append(cleanDays);
        // For each matching file, the second dot-separated field of its name is taken as a process
        // id, so txc.1234.log gives 1234. The file is removed when no line of ps -ef contains both
        // java and that id.
        sb.append(" -name 'txc.*.log*' -type f | while read origfile; do fname=$(basename $origfile); pid=$(echo $fname | cut -d'.' -f2); if [ $(ps -ef|grep java|grep $pid|wc -l) -eq 0 ]; then rm -f $origfile; fi; done");

        CommandStreamReader commandStreamReader = new CommandStreamReader();
        try {
            // Runs both commands in one /bin/sh -c call so the shell interprets the pipe, the loop
            // and the semicolon.
            commandStreamReader.execute(new String[] {
                    "/bin/sh", "-c",sb.toString() }, null);

            // Only the error stream is read, waiting up to 10 seconds, and its content is logged
            // as the result.
            final String res = commandStreamReader.readContent(CommandStreamReader.StreamType.ERROR_STREAM, 10 * 1000L);
            logger.info(String.format("clean log done. cmd:[%s] res:[%s]", sb.toString() , res));

        } catch (Exception e) {
            logger.warn("clean log failed. " + e.getMessage());
        }finally {
            // Runs on success and on failure alike, so the child process and its streams are
            // released either way.
            commandStreamReader.destroy();
        }
    }

}
