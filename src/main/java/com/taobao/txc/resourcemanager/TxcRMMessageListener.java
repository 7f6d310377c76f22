/*
 * Receives branch commit and rollback requests pushed by the transaction server, runs them against
 * a local resource manager and answers through the RPC client paired with that manager. Two pairs
 * can be wired through setters. The MT pair is chosen when the MT manager reports the message's
 * database name as an MT branch and its client is set; otherwise the default pair is used. init
 * must run after the clients are set, because it registers this listener with each non-null
 * client. Rollback handles a single branch, while commit handles a batch of branch ids matched by
 * index with transaction ids.
 */
package com.taobao.txc.resourcemanager;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.analyze.AnalyzeLogger;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.message.BranchCommitMessage;
import com.taobao.txc.common.message.BranchCommitResultMessage;
import com.taobao.txc.common.message.BranchRollbackMessage;
import com.taobao.txc.common.message.BranchRollbackResultMessage;
import com.taobao.txc.common.message.ResultCode;
import com.taobao.txc.resourcemanager.mt.MtResourceManager;
import com.taobao.txc.rpc.api.ClientMessageListener;

import java.util.List;

public class  TxcRMMessageListener implements ClientMessageListener{

	/**
	 * Paired with resourceManager and used to answer requests on the default route.
	 */
	private IRmRpcClient rmRpcClient;
	/**
	 * Paired with mtResourceManager and used only to answer requests for MT branches.
	 */
	private IRmRpcClient mtRmRpcClient;

	private ResourceManager resourceManager;
	private static final LoggerWrap logger = LoggerInit.logger;
	private MtResourceManager mtResourceManager;
	
	public MtResourceManager getMtResourceManager() {
		return mtResourceManager;
	}

	public void setMtResourceManager(MtResourceManager mtResourceManager) {
		this.mtResourceManager = mtResourceManager;
	}

	/**
	 * Message types other than commit and rollback are ignored and get no response. A thread whose
	 * name starts with nio is only logged as a diagnostic error; the message is still handled on
	 * that thread.
	 */
	@Override
	public void onMessage(long msgId, String serverAddress ,Object msg) {
		logger.info("onMessage:"+msg);
		if(Thread.currentThread().getName().startsWith("nio")){
			logger.error(TxcErrCode.Diagnose.errCode, "onMessage goto nio thread", new RuntimeException("shouldn't in nio thread."));
		}
		if(msg instanceof BranchCommitMessage){
			handleBranchCommit(msgId, serverAddress, msg);
		}else if(msg instanceof BranchRollbackMessage){
			handleBranchRollback(msgId, serverAddress, msg);
		}
	}

	/**
	 * The xid is rebuilt as serverAddr:tranId from the message. The result is OK only when
	 * branchRollback returns normally, and a failure to send that OK response is logged, not
	 * rethrown, so it never turns into a failed result. If neither pair is usable, nothing runs
	 * and no response is sent.
	 */
	private void handleBranchRollback(long msgId, String serverAddress,Object msg) {
		BranchRollbackMessage rollbackMessage = (BranchRollbackMessage)msg;
		if (logger.isDebugEnabled()) {
			logger.debug("begin branch rollback:" + rollbackMessage);
		}
		BranchRollbackResultMessage resultMessage = new BranchRollbackResultMessage();
		resultMessage.setBranchId(rollbackMessage.getBranchId());
		resultMessage.setTranId(rollbackMessage.getTranId());
		if(logger.isAnalyzeEnabled())
		{
			// The returned cost is discarded here, before any branch work starts.
			AnalyzeLogger.getInstance().getLastCost();
		}

		try {
			String xid = rollbackMessage.getServerAddr()+":"+rollbackMessage.getTranId();
			// The MT path passes no isDelLock flag and writes no analyze record when it succeeds.
			if(mtResourceManager!=null && mtResourceManager.isMtBranch(rollbackMessage.getDbName()) && mtRmRpcClient!=null){
				mtResourceManager.branchRollback(xid, rollbackMessage.getBranchId(), 
						rollbackMessage.getDbName(), rollbackMessage.getUdata(), rollbackMessage.getCommitMode());
				resultMessage.setResult(ResultCode.OK.getValue());
				try{
					mtRmRpcClient.sendResponse(msgId, serverAddress, resultMessage);
				}catch(Throwable throwable){
					logger.error("", "send response error", throwable);
				}
			}else if(resourceManager!=null && rmRpcClient!=null){
				resourceManager.branchRollback(xid, rollbackMessage.getBranchId()
						, rollbackMessage.getDbName(), rollbackMessage.getUdata(), rollbackMessage.getCommitMode(),
						rollbackMessage.getIsDelLock());
				resultMessage.setResult(ResultCode.OK.getValue());

				if (logger.isDebugEnabled()) {logger.debug("branch rollback result:"+resultMessage);}

				try{
					rmRpcClient.sendResponse(msgId , serverAddress , resultMessage);
					if(logger.isAnalyzeEnabled())
					{
						// The 1 or 0 field records whether the response was sent, not whether the
						// rollback worked; the rollback outcome is carried by the result code.
						logger.analyze("tran.branch.end",
								rollbackMessage.getServerAddr() + ":" + rollbackMessage.getTranId(),
								rollbackMessage.getBranchId(),
								"rollback",
								resultMessage.getResult(),
								"1",
								AnalyzeLogger.getInstance().getLastCost(),
								""
								,"");
					}
				}catch(Throwable throwable){
					logger.error("", "send successful response error", throwable);
					if(logger.isAnalyzeEnabled())
					{
						logger.analyze("tran.branch.end",
								rollbackMessage.getServerAddr() + ":" + rollbackMessage.getTranId(),
								rollbackMessage.getBranchId(),
								"rollback",
								resultMessage.getResult(),
								"0",
								AnalyzeLogger.getInstance().getLastCost(),
								""
								,throwable.getMessage());
					}
				}
			}
		} catch (Exception e) {
			logger.error(TxcErrCode.HandleBranchRollBack.errCode  , e.getMessage() , e);
			// A TxcException passes its own result code on to the server; any other exception is
			// reported as SYSTEMERROR.
			if(e instanceof TxcException) {
				resultMessage.setResult(((TxcException) e).getResult());
			}else {
				resultMessage.setResult(ResultCode.SYSTEMERROR.getValue());
			}

			resultMessage.setMsg(e.getMessage());
			try {
				// The route is chosen again with the same test, so the failure reply goes through
				// the client that would have carried a success reply.
				if(mtResourceManager!=null && mtResourceManager.isMtBranch(rollbackMessage.getDbName()) && mtRmRpcClient!=null){
					mtRmRpcClient.sendResponse(msgId, serverAddress, resultMessage);
				}else if(resourceManager!=null && rmRpcClient!=null){
					rmRpcClient.sendResponse(msgId, serverAddress, resultMessage);
				}
				if(logger.isAnalyzeEnabled())
				{
					logger.analyze("tran.branch.end",
							rollbackMessage.getServerAddr() + ":" + rollbackMessage.getTranId(),
							rollbackMessage.getBranchId(),
							"rollback",
							resultMessage.getResult(),
							"1",
							AnalyzeLogger.getInstance().getLastCost(),
							resultMessage.getMsg()
							,"");
				}
			} catch (Throwable e2) {
				logger.error("", "send failed response error" , e2);
				if(logger.isAnalyzeEnabled())
				{
					logger.analyze("tran.branch.end",
							rollbackMessage.getServerAddr() + ":" + rollbackMessage.getTranId(),
							rollbackMessage.getBranchId(),
							"rollback",
							resultMessage.getResult(),
							"0",
							AnalyzeLogger.getInstance().getLastCost(),
							resultMessage.getMsg()
							,e2.getMessage());
				}
			}
		}
	}

	/**
	 * Commits each branch in list order. The first exception stops the loop, so earlier branches
	 * in the batch are already committed while the whole batch is answered with SYSTEMERROR.
	 * tranids must have at least as many entries as bids, because the same index is read from
	 * both. When no pair is usable, a RuntimeException is thrown to the caller and no response is
	 * sent.
	 */
	private void handleBranchCommit(long msgId, String serverAddress , Object msg) {

		BranchCommitMessage commitMessage = (BranchCommitMessage)msg;
		List<Long> bids = commitMessage.getBranchIds();
		List<Long> tranids = commitMessage.getTranIds();
		String servAddr = commitMessage.getServerAddr();
		String dbName = commitMessage.getDbName();
		String udata = commitMessage.getUdata();
		byte commitMode = commitMessage.getCommitMode();
		String retrySql = commitMessage.getRetrySql();
		
		IRmRpcClient thisRmRpcClient = null;
		ResourceManager thisResourceManager = null;
		if(mtResourceManager!=null && mtResourceManager.isMtBranch(dbName) && mtRmRpcClient!=null){
			thisRmRpcClient = mtRmRpcClient;
			thisResourceManager = mtResourceManager;
		}else if(resourceManager!=null && rmRpcClient!=null){
			thisRmRpcClient = rmRpcClient;
			thisResourceManager = resourceManager;
		}else{
			throw new RuntimeException("branch commit request IRmRpcClient is null!");
		}

		BranchCommitResultMessage resultMessage = new BranchCommitResultMessage();
		resultMessage.setBranchIds(bids);
		resultMessage.setTranIds(tranids);



		try {
			for(int i=0;i<bids.size();i++){
				Long bid = bids.get(i);
				Long tranid = tranids.get(i);
				// Each branch gets its own xid: server address S with tranid 42 gives S:42.
				String xid = servAddr+":"+tranid;
				thisResourceManager.branchCommit(xid, bid, dbName, udata, commitMode, retrySql);
			}
			resultMessage.setResult(ResultCode.OK.getValue());
			// If this send throws, the catch below sends a second response marked SYSTEMERROR; a
			// failure of that second send is not caught here.
			thisRmRpcClient.sendResponse(msgId,serverAddress,resultMessage);

		} catch (Exception e) {
			logger.error(TxcErrCode.HandleBranchCommit.errCode, e.getMessage(), e );
			resultMessage.setResult(ResultCode.SYSTEMERROR.getValue());
			resultMessage.setMsg(e.getMessage());
			thisRmRpcClient.sendResponse(msgId,serverAddress,resultMessage);
		}
	}

	public ResourceManager getResourceManager() {
		return resourceManager;
	}

	public void setResourceManager(ResourceManager resourceManager) {
		this.resourceManager = resourceManager;
	}

	public IRmRpcClient getRmRpcClient() {
		return rmRpcClient;
	}

	public void setRmRpcClient(IRmRpcClient rmRpcClient) {
		this.rmRpcClient = rmRpcClient;
	}

	public IRmRpcClient getMtRmRpcClient() {
		return mtRmRpcClient;
	}

	public void setMtRmRpcClient(IRmRpcClient mtRmRpcClient) {
		this.mtRmRpcClient = mtRmRpcClient;
	}

	/**
	 * Registers this object as listener only on clients already set; a client set later is not
	 * registered unless init runs again.
	 */
	public void init(){
		if(rmRpcClient!=null)rmRpcClient.setClientMessageListener(this);
		if(mtRmRpcClient!=null)mtRmRpcClient.setClientMessageListener(this);
	}
}
