/*
 * Keeps process-wide static registries of data sources, so every instance shares them: by database
 * name, by group key, and, per data source, the server addresses already journaled. init registers
 * a data source in the name and group maps and announces the name to the RPC client when one
 * exists. It then reads server addresses from that database into a shared set; getServerAddrs
 * repeats that read for every cached data source. checkRtJournel writes one marker undo record per
 * data source and address, and getOtherDsInSameGroup lists a data source's group peers.
 */
package com.taobao.txc.resourcemanager.jdbc;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.NetUtil;
import com.taobao.txc.common.TxcXID;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.parser.struct.RollbackInfor;
import com.taobao.txc.parser.struct.TxcRuntimeContext;
import com.taobao.txc.parser.struct.UndoLogMode;
import com.taobao.txc.resourcemanager.RmRpcClient;
import com.taobao.txc.resourcemanager.executor.TxcLogManager;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcConnection;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcDataSource;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

public class TxcAtomDataSourceHelper {
	private static final LoggerWrap logger = LoggerInit.logger;
	/**
	 * Returns the live map, not a copy, so callers see later registrations and can change the
	 * registry.
	 */
	public static Map<String, ITxcDataSource> getCacheDataSourceMap() {
		return cacheDataSourceMap;
	}

	private static final ConcurrentHashMap<String, ITxcDataSource> cacheDataSourceMap = new ConcurrentHashMap<String, ITxcDataSource>();
	/**
	 * Only grows: selectServerAddrs adds addresses and nothing here removes them.
	 */
	private static final Set<String> serverAddrSet = Collections
			.synchronizedSet(new HashSet<String>());
	/**
	 * Each inner map uses the address as both key and value, serving as a set of addresses already
	 * journaled.
	 */
	private static final Map<ITxcDataSource, Map<String, String>> rtServerJournelMap = new ConcurrentHashMap<ITxcDataSource, Map<String, String>>();

	/**
	 * Each list is a plain LinkedList guarded by synchronizing on this map, not on the list.
	 */
	private static ConcurrentHashMap<String, List<ITxcDataSource>> dataSourceGroupMap =new ConcurrentHashMap<String, List<ITxcDataSource>>();

	/**
	 * The name entry is removed even when groupKey is empty; the group key stays mapped even if
	 * its list becomes empty, and server addresses and journal entries are left in place.
	 */
	public void removeDataSource(String dbName,String groupKey, ITxcDataSource db){
	    cacheDataSourceMap.remove(dbName);

	    if(StringUtils.isEmpty(groupKey)){
	        return;
	    }

	    synchronized (dataSourceGroupMap) {
	        List<ITxcDataSource> dbList = dataSourceGroupMap.get(groupKey);
	        if (dbList != null && db != null){
	            dbList.remove(db);
	        }
	    }
	}


	public static ITxcDataSource getTxcDataSource(String dbName) {
		ITxcDataSource datasource = null;
		if ((datasource = cacheDataSourceMap.get(dbName)) == null) {
			throw new TxcException("can not find datasource by dbName:["
					+ dbName + "]");
		}
		return datasource;
	}

	public void init(ITxcDataSource ds, String dbName, String groupKey) {

        synchronized (TxcAtomDataSourceHelper.class) {
            // an already cached data source for this dbName is never replaced
            if (!cacheDataSourceMap.containsKey(dbName)) {
                cacheDataSourceMap.put(dbName, ds);
            }
        }

        // The map lock makes get-or-create plus add atomic against removeDataSource and
        // getOtherDsInSameGroup. Unlike the name map, ds is added on every call, so two init calls
        // with one ds list it twice.
        synchronized (dataSourceGroupMap) {
            if (!StringUtils.isEmpty(groupKey)) {
                List<ITxcDataSource> txcDataSourceList = dataSourceGroupMap
                        .get(groupKey);
                if (txcDataSourceList == null) {
                    dataSourceGroupMap.putIfAbsent(groupKey,
                            new LinkedList<ITxcDataSource>());
                    txcDataSourceList = dataSourceGroupMap.get(groupKey);
                }

                txcDataSourceList.add(ds);
            }
        }
		RmRpcClient rmRpcClient =RmRpcClient.getInstance();
		if( rmRpcClient != null){
			rmRpcClient.registerNewDbKey(dbName);
		}

        selectServerAddrs(ds);
    }

    /**
     * Any Exception from reading the server list is logged as a warning and dropped, so a database
     * without the undo log table does not make init fail.
     */
    public static void selectServerAddrs(ITxcDataSource db ){
        if (db == null) {
            logger.error(TxcErrCode.DiamondGetDbNull.errCode,
                    "setRmRpcClient:[invalid datasource]");
            return;
        }

        try {
			JdbcTemplate template = new JdbcTemplate(db.getTargetDataSource());
			serverAddrSet.addAll(TxcLogManager
					.getAtServerList(template));
		}
		catch (Exception e) {
			logger.warn(TxcErrCode.DBUndologNotExist.errCode, "db:"
					+ db.getDbName() + " not exist txc_undo_log."
					+ e.getMessage()); 
		}

    }

	/**
	 * Queries every cached data source on each call while holding the class lock, then returns the
	 * shared live set.
	 */
	public static Set<String> getServerAddrs() {
		synchronized (TxcAtomDataSourceHelper.class) {
			for (String key : cacheDataSourceMap.keySet()) {
                selectServerAddrs(cacheDataSourceMap.get(key));
			}
			if (logger.isDebugEnabled()) {
				logger.debug("server address:" + serverAddrSet);
			}
			return serverAddrSet;
		}
	}

	/**
	 * Example: names a and b build "a,b," and the substring drops the last comma to give "a,b", in
	 * the map's iteration order; an empty map gives "".
	 */
	public static String getDbKeysFromSet() {
		synchronized (TxcAtomDataSourceHelper.class) {
			StringBuffer buffer = new StringBuffer();
			Set<String> dbKeySet = cacheDataSourceMap.keySet();
			Iterator<String> iterator = dbKeySet.iterator();
			while (iterator.hasNext()) {
				buffer.append(iterator.next());
				buffer.append(',');
			}
			return buffer.substring(0, buffer.length() > 0 ? buffer.length() - 1
					: 0);
		}
	}

	/**
	 * After the marker record is written, the address is stored for this data source, so later
	 * calls with the same pair return without touching the database.
	 */
	public static final void checkRtJournel(ITxcDataSource dataSource,
			String serverAddress) throws SQLException {
		Map<String, String> serverMap = rtServerJournelMap.get(dataSource);
		if (!serverMap.containsKey(serverAddress)) {
			long branchId = -NetUtil.toLong(serverAddress);
			TxcRuntimeContext undoLog = new TxcRuntimeContext();
			undoLog.setBranchId(branchId);
			undoLog.setServer(serverAddress);
			undoLog.setStatus(UndoLogMode.RT_JOURNEL.getValue());
			undoLog.addInfor(new RollbackInfor());
			undoLog.setXid(TxcXID.generateXID(-1));

			ITxcConnection conn = null;
			try {
				conn = (ITxcConnection) dataSource.getConnection();
				TxcLogManager.flushUndoLog(conn, undoLog);

			}
			catch (java.sql.SQLException e) {
				// Error code 1062 is MySQL's duplicate-key error; it counts as success only if a
				// lookup by the record's xid and branch id returns rows, otherwise the original
				// exception is rethrown.
				if (e.getErrorCode() == 1062) {
					JdbcTemplate template = new JdbcTemplate(dataSource.getTargetDataSource());
					List<?> servers = TxcLogManager.getServerList(template, undoLog.getXid(),
                            undoLog.getBranchId());
					if (servers.size() == 0) {
						throw e;
					}

				}
				else {
					throw e;
				}

			}
			finally {
				if (conn != null) {
					conn.close();
				}
			}
			// Reached only after a successful write or a confirmed duplicate, so a failed write is
			// tried again on the next call.
			serverMap.put(serverAddress, serverAddress);
		}

	}

	public static final Map<ITxcDataSource, Map<String, String>> getRtServerJournelMap() {
		return rtServerJournelMap;
	}

	/**
	 * Peers are matched by reference, so only the exact instance passed in is left out; the copy
	 * is built under the map lock, so later init or removeDataSource calls do not affect the
	 * returned iterator.
	 */
	public static Iterator<ITxcDataSource> getOtherDsInSameGroup(
			ITxcDataSource txcDataSource) {
		List<ITxcDataSource> txcDataSources = new LinkedList<ITxcDataSource>();
		synchronized (dataSourceGroupMap) {
			List<ITxcDataSource> txcDataSourceList = dataSourceGroupMap
					.get(txcDataSource.getGroupKey());

			if (txcDataSourceList != null) {
				Iterator<ITxcDataSource> txcDataSourceIterator = txcDataSourceList
						.iterator();
				while (txcDataSourceIterator.hasNext()) {
					ITxcDataSource txcDataSourceItem = txcDataSourceIterator
							.next();
					if (txcDataSourceItem != txcDataSource) {
						txcDataSources.add(txcDataSourceItem);
					}
				}
			}
		}

		return txcDataSources.iterator();
	}

}
