/*
 * Holds one undo-log record and turns it into the rollback executor for the SQL statement type it
 * was recorded for. The static factory switches on that type and builds a delete, insert, update
 * or insert-on-duplicate-update executor. Each executor reads the record's before and after images
 * through the getters here and writes them back over a connection in its own rollback.
 */
package com.taobao.txc.resourcemanager.undo;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.parser.struct.RollbackInfor;
import com.taobao.txc.parser.struct.TxcTable;
import com.taobao.txc.resourcemanager.undo.api.ITxcUndoExcutor;

import java.sql.SQLException;

public abstract class AbstractUndoExcutor implements ITxcUndoExcutor {
    private static final LoggerWrap logger = LoggerInit.logger;
    
    /**
     * Set once in the constructor and never replaced; subclasses reach it only through the getters
     * below.
     */
    private final RollbackInfor txcUndoLogRollbackInfor;
    
    public AbstractUndoExcutor(RollbackInfor txcUndoLogRollbackInfor) {
        super();
        this.txcUndoLogRollbackInfor = txcUndoLogRollbackInfor;
    }
    
    /**
     * 
     * 方法描述: 根据txcUndoLogRollbackInfor的sql类型产生对应的回滚执行器
     *
     * @param txcUndoLogRollbackInfor
     * @return ITxcUndoExcutor 返回类型
     * @throws SQLException 不支持的sql类型
     */
    public static ITxcUndoExcutor createTxcUndoExcutor(RollbackInfor txcUndoLogRollbackInfor) throws SQLException {
        ITxcUndoExcutor undo = null;
        // The case labels are enum constants, so a null SQL type throws NullPointerException here
        // rather than reaching the default branch.
        switch (txcUndoLogRollbackInfor.getSqlType()) {
        case DELETE:
            undo = new TxcDeleteUndo(txcUndoLogRollbackInfor);
            break;
        case INSERT:
            undo = new TxcInsertUndo(txcUndoLogRollbackInfor);
            break;            
        case UPDATE:
            undo = new TxcUpdateUndo(txcUndoLogRollbackInfor);
            break;
        case INSERT_ON_DUPLICATE_UPDATE:
            undo = new TxcInsertOnDuplicateKeyUndo(txcUndoLogRollbackInfor);
            break;
            
        // Any type outside these four is logged with the SQL-type error code and rejected with an
        // SQLException carrying the same text, so no executor is returned.
        default:
            String errorLog = "sqltype error:" + txcUndoLogRollbackInfor.getSqlType();
            logger.error(TxcErrCode.DBSQlType.errCode,  errorLog);
            throw new SQLException(errorLog);
        }
        return undo;
    }
    
    /**
     * 获取undo日志
     */
    public RollbackInfor getTxcUndoLogRollbackInfor() {
        return txcUndoLogRollbackInfor;
    }
    
    /**
     * 
     * 方法描述: 获得sql执行前的镜像值
     *
     * @return TxcTable 返回类型
     */
    public TxcTable getOriginalValue() {
        return txcUndoLogRollbackInfor.getFrontImage();
    }
    
    /**
     * 
     * 方法描述: 获得sql执行后的镜像值
     *
     * @return TxcTable 返回类型
     */
    public TxcTable getPresentValue() {
        return txcUndoLogRollbackInfor.getRearImage();
    }
}
