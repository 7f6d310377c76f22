/*
 * Rolls back a delete by inserting each row recorded in the before image again, one at a time,
 * with the table metadata taken from that image.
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
 * 方法描述: delete回滚操作类
 *
 */
public class TxcDeleteUndo extends AbstractUndoExcutor {
    private static final LoggerWrap logger = LoggerInit.logger;
    
    public TxcDeleteUndo(RollbackInfor txcUndoLogRollbackInfor) {
        super(txcUndoLogRollbackInfor);
    }

    @Override
    public void rollback(ITxcConnection conn) throws SQLException {
        
        MySQLExecutorTemplate template = new MySQLExecutorTemplate(conn);
        // There is one insert per deleted row: three deleted rows give three insertByLine calls
        // and three log lines, and a failure on one row ends the loop and leaves the earlier rows
        // inserted.
        for (int i = 0 ; i < getOriginalValue().linesNum() ; i++ ) {
            long start = System.currentTimeMillis();
            try {
                // 将删除前的行按原始镜像重新插入
                template.insertByLine(getOriginalValue().getLinesList().get(i), getOriginalValue().getTableMeta());
            } finally {
                String xid = getTxcUndoLogRollbackInfor().getXid();
                long bid = getTxcUndoLogRollbackInfor().getBid();
                logger.info(String.format("[%d:%d] [%s] cost %d ms",
                TxcXID.getTransactionId(xid), bid,
                getOriginalValue().getLinesList().get(i), (System.currentTimeMillis()-start)));
            }

        }
    }

}
