/*
 * Wraps a JDBC connection and its data source so they can take part in a distributed transaction.
 * It builds lock-key strings of the form table:row,row from primary-key values and asks the
 * resource manager whether those keys are locked. It registers a transaction branch only while the
 * cached context holds none, and reports that branch's status. The runtime context is created
 * lazily and kept on the instance, so registration and status reporting share one branch id.
 * Resource manager failures are sorted into lock conflicts, which the retrying registration path
 * waits on, and plain SQLExceptions.
 */
package com.taobao.txc.resourcemanager.jdbc;

import com.taobao.txc.common.CommitMode;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.common.TxcXID;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.exception.TxcLockConflictException;
import com.taobao.txc.parser.struct.TxcField;
import com.taobao.txc.parser.struct.TxcRuntimeContext;
import com.taobao.txc.parser.struct.TxcTable;
import com.taobao.txc.parser.visitor.api.ITxcVisitor;
import com.taobao.txc.resourcemanager.ResourceManager;
import com.taobao.txc.resourcemanager.TxcResourceManagerImpl;
import com.taobao.txc.resourcemanager.executor.SpinLockHelper;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcConnection;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcDataSource;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcStatement;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public abstract class TxcResourceManagerHandler implements ITxcConnection {
	private static final LoggerWrap logger = LoggerInit.logger;
	
	protected final Connection conn;
    protected final ITxcDataSource txcDs;
    
    /**
     * Created on first use by getTxcRuntimeContext and then reused for this handler's lifetime.
     */
    protected TxcRuntimeContext txcContext = null;
    
    private final ResourceManager rm = TxcResourceManagerImpl.getTxcResourceManager();
    
	public TxcResourceManagerHandler(Connection targetConnection,ITxcDataSource targetDataSource)
	{
	    conn = targetConnection;
	    txcDs = targetDataSource;
	}
	@Override
	public ITxcDataSource getTxcDataSource() throws SQLException {
		return txcDs;
	}
	
	@Override
	public Connection getTargetConnection() {
		return conn;
	}
	@Override
	public TxcRuntimeContext getTxcRuntimeContext()
	{
		// The xid is read only when the context is first created; later calls return the same
		// context without reading it again.
		if(txcContext==null)
		{
			txcContext = new TxcRuntimeContext();
                        txcContext.setXid(TxcContext.getCurrentXid());
		}
		return txcContext;
	}
	
    @Override
    public String getWriteKeys(String tableName,  List<List<TxcField>> pks)
    {
				// Returns null for null or empty input. Example: table t with keys [[1,a],[2]]
				// yields t:1+a,2, because key columns within a row are joined by '+' and rows by
				// ','.
				if (pks == null || pks.size() == 0)
					return null;
				StringBuilder sb = new StringBuilder();
				sb.append(tableName);
				sb.append(":");

				boolean separatorNeeded = false;
				for (List<TxcField> pk : pks) {
					if (separatorNeeded) {
						sb.append(",");
					} else {
						separatorNeeded = true;
					}
					sb.append(parseFields(pk));
				}
				return sb.toString();

    }
    
    @Override
    public String getWriteKeys(TxcTable table)
    {
    	
    	// Unlike the list overload, each pk field becomes its own comma-separated entry, so table
    	// t with pk values 5 and 7 gives t:5,7.
    	if(table.linesNum() ==0){
    		return null;
    	}
    	
    	StringBuilder sb = new StringBuilder();
    	sb.append(table.getTableName());
    	sb.append(":");
    	boolean separatorNeeded = false;
    	for (TxcField field : table.pkRows()) {
				if (separatorNeeded) {
					sb.append(",");
				} else {
					separatorNeeded = true;
				}
				sb.append(field.getValue());
			}

			return sb.toString();
    }
    @Override
    public void queryReadLocks(ITxcStatement st, String writeKeys,ITxcVisitor sqlVisitor) throws SQLException
    {

			// With no keys there is nothing to check, so no lookup is made and nothing is logged.
			if (writeKeys == null || writeKeys.isEmpty())
				return;
			String xid = null;
			try{
				xid = TxcContext.getCurrentXid();
				long tranId = TxcXID.getTransactionId(xid);
				String dbname = getTxcDataSource().getDbName();
				
				// Any throwable goes to handlLockConfictException, which throws on every path, so
				// the log line below runs only when this query returned normally.
				rm.queryReadLocks(dbname, tranId, writeKeys);
				
			}catch(Throwable e){
				handlLockConfictException(e,writeKeys);
			}
			
			logger.info(
					String.format("[%d] queryReadLocks ok [%s] [%s] [%s] [%s]", TxcContext.getTransactionId(), sqlVisitor.getSQLExplain().getSqlType(),
							writeKeys,xid,st.getRtFromStart()));
    }
    


    @Override
    public TxcRuntimeContext registTrxBranch(String businessKey) throws SQLException
    {
		// Rejects calls made outside a transaction before the context is touched.
		checkTxcContext();

        TxcRuntimeContext context = getTxcRuntimeContext();
        try {
			// When the context already reports a registered branch, no registration call is made
			// and the existing branch id is kept.
			if (!context.isRegistBranch()) {
				String dbname = getTxcDataSource().getDbName();
				// Write keys passed through registTrxBranchWithLocks arrive here as businessKey;
				// the branch is registered to commit in phase one.
				long branch_id = rm.register(dbname, businessKey, CommitMode.COMMIT_IN_PHASE1);
				context.setBranchId(branch_id);
			}
        } catch (Throwable e) {
            String errLog = String.format("registTrxBranch error %s [%s], message:%s", context.getXid(), businessKey, e.getMessage());
            // The error is logged here only for a null key; otherwise it is only wrapped in the
            // thrown SQLException.
            if(businessKey==null)
            	logger.error("",errLog,e);
            throw new SQLException(errLog, e);
        } finally {
		// Runs on success and on failure alike, logging whatever branch id the context holds.
		logger.info( String.format("[%d:%d] regist branch [%s], cost %d ms.", TxcContext.getTransactionId(),
						context.getBranchId(), businessKey, context.getRTFromLastPoint()));
        }
        return context;
    }
    
    
    
    @Override
    public TxcRuntimeContext registTrxBranchWithLocks(String writeKeys) throws SQLException
    {
		// A null key is only logged; it is still passed on to registration.
		if(writeKeys==null){
			logger.info("writeKeys is null");
		}
			
			// register branch and get locks
		TxcRuntimeContext context = null;
            try{
            	// registTrxBranch wraps resource manager errors in a SQLException, which is why
            	// the conflict handler inspects the cause first.
            	context = registTrxBranch(writeKeys);
            }catch(Throwable e){
            	handlLockConfictException(e,writeKeys);
            }
				
			// Reached only on success, since the conflict handler always throws.
			return context;
		
    }
    

    @Override
    public TxcRuntimeContext registTrxBranchWithLocksRetry(String writeKeys) throws SQLException
    {
    	// Only TxcLockConflictException is retried, waiting through the helper between attempts;
    	// any other exception propagates at once, and the loop itself sets no attempt limit.
    	SpinLockHelper sh = new SpinLockHelper();
		while(true){
            try {
          
            	return registTrxBranchWithLocks(writeKeys);
          
                
            } catch (TxcLockConflictException e) {
            	sh.sleep(e);
            }
        }
    }
    
    @Override
    public void reportBranchStatus(boolean status) throws SQLException
    {
        checkTxcContext();
        
        TxcRuntimeContext context = getTxcRuntimeContext();
		try {
			String dbname = getTxcDataSource().getDbName();
			// Uses the branch id cached in the runtime context, which an earlier registTrxBranch
			// on this handler sets.
			rm.reportStatus(context.getBranchId(), status, dbname, null);
		} catch (Throwable e) {
			String errLog = String.format("reportBranchStatus error %s:%d", context.getXid(), context.getBranchId());
			logger.error("",errLog, e);
			throw new SQLException(errLog, e);
		} finally {
			logger.info( String.format("[%d:%d] report %b, cost %d ms.", TxcContext.getTransactionId(),
					context.getBranchId(), status, context.getRTFromLastPoint()));
		}
    }


private void checkTxcContext() throws SQLException {
	if (!TxcContext.inTxcTransaction()) {
		throw new SQLException("should 'set txc env' first.");
	}
}

private String parseFields(List<TxcField> fields) {
	StringBuilder sb = new StringBuilder();
	boolean separatorNeeded = false;
	for (TxcField field : fields) {
		if (separatorNeeded) {
			sb.append("+");
		} else {
			separatorNeeded = true;
		}
		sb.append(field.getValue());
	}
	return sb.toString();
}
	private void handlLockConfictException(Throwable e,String writeKeys)
			throws SQLException {
		String xid = TxcContext.getCurrentXid();
		// The cause is checked first because callers pass SQLExceptions that wrap the resource
		// manager's TxcException; a throwable without a cause is checked itself.
		Throwable ex = e.getCause();
		if (ex == null)
			ex = e;
		if ((ex != null) && (ex instanceof TxcException)) {
			TxcException te = (TxcException) ex;
			String exMessage = te.getMessage();
			// 当 TxcException 是由于查询锁发生网络问题或者锁冲突时，向应用层抛出 TxcLockConflictException。
			// 如果此时业务抛出的是 xx cannot be null 等错误时，抛出 SQLException 类型的错误
			if (exMessage == null) {
				// A TxcException without a message is unwrapped: a SQLException cause is rethrown
				// unchanged, any other cause is wrapped, and a missing cause gives a generic
				// SQLException.
				Throwable cause = te.getCause();
				logger.info("TxcException without message. Cause: " + cause);
				if (cause == null) {
					throw new SQLException("Unknown TxcException");
				}
				if (cause instanceof SQLException) {
					throw (SQLException) cause;
				} else {
					throw new SQLException(cause);
				}
			}
			
			// Three message fragments become TxcLockConflictException, the only type the retry
			// loop repeats on; it wraps the original throwable, not its cause.
			if (te.getMessage().contains("query lock")) {
				logger.info(
						String.format("[%d] Lock confict [%s] [%s]", TxcContext.getTransactionId(),writeKeys,xid));
				throw new TxcLockConflictException(e);
			} else if (te.getMessage().contains("get local lock")) {
				logger.info(
						String.format("[%d] Lock confict [%s] [%s]", TxcContext.getTransactionId(),writeKeys,xid));
				throw new TxcLockConflictException(e);
			} else if (te.getMessage().contains("cluster operation fail")) {
				logger.info(
						String.format("[%d] Lock confict cluster [%s] [%s]", TxcContext.getTransactionId(),writeKeys,xid));
				throw new TxcLockConflictException(e);
			}
		}
		logger.info("error message:",  ex.getMessage());
		// Everything else ends as a SQLException, and e is reused when it already is one.
		if (e instanceof SQLException) {
			throw (SQLException) e;
		} else {
			throw new SQLException(e);
		}
	}
	
	@Override
    public TxcDbType getDsType() throws SQLException
    {
        // The type cached on the data source is used first; otherwise a separate connection is
        // opened only to read the product name and is closed in finally.
        String dbType = txcDs.getDBType();
		if (null == dbType) {
			Connection conn = null;
			try {
				conn = txcDs.getTargetDataSource().getConnection();
				dbType =conn.getMetaData().getDatabaseProductName();
			} catch (SQLException exx) {
				// A failure here is only logged; dbType stays null and falls through to the MySQL
				// default.
				logger.error("getConnError", exx.getMessage());
			} finally {
				if (null != conn) {
					try {
						conn.close();
					} catch (SQLException exx) {
						logger.error("closeConnError", exx.getMessage());
					}
				}
			}

			if (null != dbType) {
				// Stored on the data source so later calls do not open a connection.
				txcDs.setDBType(dbType);
			}
		}

        return getDbTypeByName(dbType);
    }

    private TxcDbType getDbTypeByName(String productName) {
        if (null != productName) {
			for (TxcDbType txcDbType : TxcDbType.values()) {
				// Matches enum constant names case-insensitively, so product name mysql maps to
				// MYSQL; one product string is special-cased, and null or unknown names default to
				// MYSQL.
				if (txcDbType.name().equalsIgnoreCase(productName)) {
					return txcDbType;
				}
			}
			if("POLARDB Database Compatible with Oracle".equalsIgnoreCase(productName)){
				return TxcDbType.POLARDB_O;
			}
		}
		return TxcDbType.MYSQL;
    }
    
    
   
}
