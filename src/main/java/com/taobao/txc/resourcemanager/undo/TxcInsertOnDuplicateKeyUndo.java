/*
 * Restores the table after an insert ... on duplicate key update, using one template for both
 * steps and writing one timing log line per database call. For example, if the statement inserted
 * key 7 and updated existing key 3, the after image holds 3 and 7 and the before image holds 3.
 * Deleting both keys and then reinserting 3 leaves 7 gone and 3 back in its old state.
 */
package com.taobao.txc.resourcemanager.undo;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxcXID;
import com.taobao.txc.parser.struct.RollbackInfor;
import com.taobao.txc.resourcemanager.executor.template.MySQLExecutorTemplate;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcConnection;

import java.sql.SQLException;

/**
 * 方法描述: insert ... on duplicate update 回滚操作类，先删除当前镜像中的行，再插入原始镜像中的行
 */
public class TxcInsertOnDuplicateKeyUndo extends AbstractUndoExcutor {
    private static final LoggerWrap logger = LoggerInit.logger;
    
    public TxcInsertOnDuplicateKeyUndo(RollbackInfor txcUndoLogRollbackInfor) {
        super(txcUndoLogRollbackInfor);
    }

    @Override
    public void rollback(ITxcConnection conn) throws SQLException {
        MySQLExecutorTemplate template = new MySQLExecutorTemplate(conn);

        //1.先将insert 的数据删除
        if(getPresentValue().linesNum() > 0) {
            long start = System.currentTimeMillis();
            try {
                
                template.deleteByPK(getPresentValue().getLinesList(), getPresentValue().getTableMeta());
                
            }finally {

                String xid = getTxcUndoLogRollbackInfor().getXid();
                long bid = getTxcUndoLogRollbackInfor().getBid();
                logger.info(String.format("[%d:%d] [%s] cost %d ms",
                TxcXID.getTransactionId(xid), bid,
                getPresentValue().pkRows(), (System.currentTimeMillis()-start)));
            }
        }
        
        //2.并单记录恢复回原来的状态
        for (int i = 0 ; i < getOriginalValue().linesNum() ; i++ ) {
            long start = System.currentTimeMillis();
            try {
                template.insertByLine(getOriginalValue().getLinesList().get(i), getOriginalValue().getTableMeta());
            } finally {
                String xid = getTxcUndoLogRollbackInfor().getXid();
                long bid = getTxcUndoLogRollbackInfor().getBid();
                // The log line for each reinsert prints the primary keys of the whole before
                // image, not only the row just inserted.
                logger.info(String.format("[%d:%d] [%s] cost %d ms",
                TxcXID.getTransactionId(xid), bid,
                getOriginalValue().pkRows(), (System.currentTimeMillis()-start)));
            }

        }
    }

}
