/*
 * Rolls back an update by writing each before-image row back with one statement per row. Rows are
 * matched on primary key, or, when the record carries a rollback rule, written through
 * updateByRule with that rule.
 */
package com.taobao.txc.resourcemanager.undo;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxcXID;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.message.ResultCode;
import com.taobao.txc.parser.struct.RollbackInfor;
import com.taobao.txc.resourcemanager.executor.template.MySQLExecutorTemplate;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcConnection;

import java.sql.SQLException;

public class TxcUpdateUndo extends AbstractUndoExcutor {
    private static final LoggerWrap logger = LoggerInit.logger;
    
    public TxcUpdateUndo(RollbackInfor txcUndoLogRollbackInfor) {
        super(txcUndoLogRollbackInfor);
    }

    @Override
    public void rollback(ITxcConnection conn) throws SQLException {
        
        // 1.没有回滚规则时按主键恢复，要求原始镜像和当前镜像行数一致
        // 2.有回滚规则时按规则恢复
        String rule = getTxcUndoLogRollbackInfor().getRollbackRule();
        // Without a rule, rows are matched by primary key, so both images must hold the same
        // count. If three rows were updated but the after image holds two, this throws before any
        // row is written; with a rule the counts may differ.
        if(rule == null && getOriginalValue().linesNum() != getPresentValue().linesNum()) {
            throw new TxcException(ResultCode.LOGICERROR.getValue(), "line num changed.");
        }
        
        MySQLExecutorTemplate template = new MySQLExecutorTemplate(conn);
        // The loop covers only the before image; after-image rows serve solely for the count check
        // above.
        for (int i = 0 ; i < getOriginalValue().linesNum() ; i++ ) {
            long start = System.currentTimeMillis();
            try {
                if(rule == null) {
                    template.updateByPks(getOriginalValue().getLinesList().get(i), getOriginalValue().getTableMeta());
                }else {
                    template.updateByRule(getOriginalValue().getLinesList().get(i), getOriginalValue().getTableMeta(), rule);
                }
            } finally {
                    String xid = getTxcUndoLogRollbackInfor().getXid();
                    long bid = getTxcUndoLogRollbackInfor().getBid();
                logger.info(String.format("[%d:%d] [rule:%s] [%s] cost %d ms",
                TxcXID.getTransactionId(xid), bid, rule,
                getOriginalValue().getLinesList().get(i), (System.currentTimeMillis()-start)));
            }

        }
    }

}
