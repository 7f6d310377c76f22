package com.taobao.txc.resourcemanager.undo.api;

import com.taobao.txc.resourcemanager.jdbc.api.ITxcConnection;

import java.sql.SQLException;

/**
 * One executor handles one undo log entry. rollback reverses that entry's sql on the given
 * connection.
 */
public interface ITxcUndoExcutor {
    
    /**
     * 
     * 方法描述: 根据undolog来回滚sql操作
     *
     * @param templateConnection
     * @throws SQLException void 返回类型
     */
    void rollback(ITxcConnection templateConnection) throws SQLException;
}
