/*
 * Rolls back an insert by deleting every row recorded in the after image in a single deleteByPK
 * call, matched on the primary key from that image's table metadata.
 */
package com.taobao.txc.resourcemanager.undo;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxcXID;
import com.taobao.txc.parser.struct.RollbackInfor;
import com.taobao.txc.resourcemanager.executor.template.MySQLExecutorTemplate;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcConnection;

import java.sql.SQLException;

public class TxcInsertUndo extends AbstractUndoExcutor {
    private static final LoggerWrap logger = LoggerInit.logger;
    
    public TxcInsertUndo(RollbackInfor txcUndoLogRollbackInfor) {
        super(txcUndoLogRollbackInfor);
    }

    @Override
    public void rollback(ITxcConnection conn) throws SQLException {
        
        // 当前镜像无数据时无需回滚，否则按主键删除插入的行
        if(getPresentValue().linesNum() > 0) {
            // The template is built only inside the check, so an empty after image sends nothing
            // over the connection; inserting five rows leads to one delete call covering all five
            // and one log line.
            MySQLExecutorTemplate template = new MySQLExecutorTemplate(conn);
            long start = System.currentTimeMillis();
            try {
                template.deleteByPK(getPresentValue().getLinesList(), getPresentValue().getTableMeta());
            }finally {

                String xid = getTxcUndoLogRollbackInfor().getXid();
                long bid = getTxcUndoLogRollbackInfor().getBid();
                // The log runs in finally, so a failed delete still reports its keys and elapsed
                // time.
                logger.info(String.format("[%d:%d] [%s] cost %d ms",
                TxcXID.getTransactionId(xid),
                bid,
                getPresentValue().pkRows(), (System.currentTimeMillis()-start)));
            }
        }
    }

}
