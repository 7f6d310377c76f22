/*
 * Collects, for one transaction branch, the rollback records built from each change statement's
 * front and rear row images, and turns them into JSON and back. addUndoLog builds a record from an
 * ITxcVisitor. addInfor counts the record's changed rows against configured warn and error limits
 * before storing it, and addInforCost files the timings given through the cost setters. encode
 * copies the working lists of records, lines and fields into the public arrays that fastjson
 * writes, and decode restores the lists from those arrays.
 */
package com.taobao.txc.parser.struct;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializeWriter;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.analyze.AnalyzeLogger;
import com.taobao.txc.common.config.TxcConfigHolder;
import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.parser.visitor.api.ITxcVisitor;

import java.io.IOException;
import java.lang.reflect.Type;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class TxcRuntimeContext {
    private static final LoggerWrap logger = LoggerInit.logger;

    /**
     * Both timestamps come from construction; getRT measures from start, and getRTFromLastPoint
     * measures from a moving checkpoint.
     */
    public TxcRuntimeContext() {
        this.start = System.currentTimeMillis();
        this.lastPointTime = System.currentTimeMillis();
    }

    public long id = 0;
    public String xid;
    public String writeKeys;
    public long branchId = 0;

    /**
     * Timings for one record as passed to the cost setters; sequence is taken from AnalyzeLogger
     * when the cost is filed.
     */
    private class RollbackInfoCost {
    	public long sequence = 0;
        public long frontImage = 0;
        public long self = 0;
        public long rearImage = 0;
    }

    @JSONField(serialize = false)
    private List<RollbackInfor> inforList = new ArrayList<RollbackInfor>();

    @JSONField(serialize = false)
    private List<RollbackInfoCost> inforCostList = new ArrayList<RollbackInfoCost>();

    /**
     * The pending cost that the setters fill. addInforCost files it and starts a new one only when
     * analyze logging is on; otherwise the next statement simply overwrites it.
     */
    @JSONField(serialize = false)
    private RollbackInfoCost rollbackInfoCost = new RollbackInfoCost();

    /**
     * Serialized form of inforList, filled only by encode and read back by decode.
     */
    public RollbackInfor[] info;

    public int status;
    public String server;

    @JSONField(serialize = false)
    private final long start;
    @JSONField(serialize = false)
    private long lastPointTime;

    /**
     * Makes the warn limit log at most once per context, however many records follow.
     */
    @JSONField(serialize = false)
    private boolean noRecordLimitWarn = true;
    @JSONField(serialize = false)
    private int changedRecord = 0;

    
    public TxcRuntimeContext setFrontImageCost(long cost) {

        this.rollbackInfoCost.frontImage = cost;
        return this;
    }

    public TxcRuntimeContext setRearImageCost(long cost) {

        this.rollbackInfoCost.rearImage = cost;
        return this;
    }

    public TxcRuntimeContext setSqlCost(long cost) {

        this.rollbackInfoCost.self = cost;
        return this;
    }

    /**
     * Writes a LocalDateTime as text in the yyyy-MM-dd HH:mm:ss pattern, which drops any fraction
     * of a second, and writes null as JSON null.
     */
    static class LocalDateTimeSerializer implements ObjectSerializer {

        public static final LocalDateTimeSerializer instance = new LocalDateTimeSerializer();

        private static final String defaultPattern = "yyyy-MM-dd HH:mm:ss";

        private LocalDateTimeSerializer() {
        }

        public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features) throws IOException {
            SerializeWriter out = serializer.out;

            if (object == null) {
                out.writeNull();
                return;
            }

            LocalDateTime result = (LocalDateTime) object;
            out.writeString(result.format(DateTimeFormatter.ofPattern(defaultPattern)));
            return;
        }

    }

    static {
        // The serializer goes into fastjson's global config, so once this class is loaded it
        // applies to every LocalDateTime written through that config, not only to this class.
        SerializeConfig.globalInstance.put(LocalDateTime.class, LocalDateTimeSerializer.instance);
    }

    /**
     * Must run before the context is sent out, because the working lists are excluded from JSON
     * and only the arrays are written. It assumes every record has both a front and a rear image,
     * as addUndoLog always sets.
     */
    public String encode() {

        info = new RollbackInfor[inforList.size()];
        inforList.toArray(info);
        for (RollbackInfor rollbackInfor : info) {

            TxcTable t = rollbackInfor.frontImage;
            t.line = new TxcLine[t.getLinesList().size()];
            t.getLinesList().toArray(t.line);
            for (TxcLine line : t.line) {
                line.fields = new TxcField[line.getFieldsList().size()];
                line.getFieldsList().toArray(line.fields);
            }

            t = rollbackInfor.rearImage;
            t.line = new TxcLine[t.getLinesList().size()];
            t.getLinesList().toArray(t.line);
            for (TxcLine line : t.line) {
                line.fields = new TxcField[line.getFieldsList().size()];
                line.getFieldsList().toArray(line.fields);
            }

	        if (logger.isDebugEnabled()) {
		        logger.debug(rollbackInfor.toShortString());
	        }
        }

        // WriteDateUseDateFormat writes Date values as formatted text rather than epoch
        // milliseconds.
        return JSON.toJSONString(this, SerializerFeature.WriteDateUseDateFormat);
    }

    /**
     * Rebuilds the working lists from the parsed arrays. Each list is cleared first so it ends up
     * holding exactly the array's entries, whatever the parser put there. When info is null or
     * empty, inforList stays the empty list from its initializer.
     */
    public static TxcRuntimeContext decode(String jsonString) {
        TxcRuntimeContext c = JSON.parseObject(jsonString, TxcRuntimeContext.class);
        if (c.info != null && c.info.length > 0) {
            c.inforList.clear();
            for (RollbackInfor r : c.info) {
                TxcTable t = r.getFrontImage();
                if (t.line != null && t.line.length > 0) {
                    t.getLinesList().clear();
                    for (TxcLine line : t.line) {
                        if (line.fields != null && line.fields.length > 0) {
                            line.getFieldsList().clear();
                            for (TxcField field : line.fields) {
                                line.getFieldsList().add(field);
                            }
                        }
                        t.getLinesList().add(line);
                    }
                }

                t = r.getRearImage();
                if (t.line != null && t.line.length > 0) {
                    t.getLinesList().clear();
                    for (TxcLine line : t.line) {
                        if (line.fields != null && line.fields.length > 0) {
                            line.getFieldsList().clear();
                            for (TxcField field : line.fields) {
                                line.getFieldsList().add(field);
                            }
                        }
                        t.getLinesList().add(line);
                    }
                }

                c.inforList.add(r);
            }
        }
        return c;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    public long getBranchId() {
        return branchId;
    }

    public void setBranchId(long branch_id) {
        this.branchId = branch_id;
    }

    public void setInforList(List<RollbackInfor> rollback_infor) {
        this.inforList = rollback_infor;
    }

    public List<RollbackInfor> getInforList() {
        return inforList;
    }

    public void addInfor(RollbackInfor undoLogInfor) {

        // The limits are read from config on every call, and a value of zero or less turns that
        // check off.
        int recordLimitWarn = TxcConfigHolder.getInstance().getRecordLimitWarn();
        int recordLimitError = TxcConfigHolder.getInstance().getRecordLimitError();
        if (recordLimitWarn > 0 || recordLimitError > 0) {
            int num = 0;
            TxcTable table = undoLogInfor.getFrontImage();
            if (table != null) {
                num = table.linesNum();
            }

            // A record's row count is its number of front image lines, or of rear image lines when
            // the front is empty, as with an insert.
            if (num < 1) {
                table = undoLogInfor.getRearImage();
                if (table != null) {
                    num = table.linesNum();
                }
            }
            changedRecord += num;

            // The error check throws before the record is added, so the record that crosses the
            // limit is not stored. E.g. with a warn limit of 100 and an error limit of 1000,
            // records of 60 and 50 rows reach a total of 110 and log one warning; storing goes on
            // until the total exceeds 1000.
            if (recordLimitError > 0 && changedRecord > recordLimitError) {
                throw new TxcException(String.format("[%s] too many records(%d:%d) changed in the transaction", xid, changedRecord, recordLimitError), TxcErrCode.RecordLimitError);
            }

            if (recordLimitWarn > 0 && changedRecord > recordLimitWarn) {
                if (noRecordLimitWarn) {
                    noRecordLimitWarn = false;
                    logger.warn(TxcErrCode.RecordLimitWarn.errCode, String.format("[%s] too many records(%d:%d) changed in the transaction", xid, changedRecord, recordLimitWarn));
                }
            }
        }
        inforList.add(undoLogInfor);
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getWriteKeys() {
        return writeKeys;
    }

    public void setWriteKeys(String writeKeys) {
        this.writeKeys = writeKeys;
    }

    public void appendWriteKeys(String writeKeys) {
        // Empty input is ignored, and keys are joined with semicolons, so appending "a" then "b"
        // gives "a;b".
        if (StringUtils.isEmpty(writeKeys)) {
            return;
        }

        if (StringUtils.isEmpty(this.writeKeys)) {
            this.writeKeys = writeKeys;
        } else {
            this.writeKeys = String.format("%s;%s", this.writeKeys, writeKeys);
        }
    }
    
    public long getRT() {
        return System.currentTimeMillis() - this.start;
    }

    public boolean isRegistBranch() {
        return this.branchId > 0;
    }

    private boolean undoLogFlushed = false;

    public boolean isUndoLogFlushed() {
        return undoLogFlushed;
    }

    public void setUndoLogFlushed(boolean undoLogFlushed) {
        this.undoLogFlushed = undoLogFlushed;
    }

    /**
     * Returns the time since the previous call, or since construction on the first call, and moves
     * the checkpoint to now.
     */
    public long getRTFromLastPoint() {
        long fromLastPoint = System.currentTimeMillis() - this.lastPointTime;
        this.lastPointTime = System.currentTimeMillis();

        return fromLastPoint;
    }


    public void addUndoLog(ITxcVisitor sqlVisitor) throws SQLException {

        TxcTable front = sqlVisitor.getFrontImage();
        TxcTable rear  = sqlVisitor.getRearImage();

        // A statement that touched no rows leaves neither a record nor a cost entry.
        if(front.linesNum() == 0 && rear.linesNum() == 0) {
            logger.info("front and rear image affect zero.");
            return;
        }

        RollbackInfor txcLog = new RollbackInfor();
        txcLog.setSql(sqlVisitor.getSQLExplain().getInputSql());
        txcLog.setSqlType(sqlVisitor.getSQLExplain().getSqlType());
        txcLog.setSelectSql(sqlVisitor.getSelectSql());
        txcLog.setFrontImage(front);
        txcLog.setRearImage(rear);
        txcLog.setRollbackRule(sqlVisitor.getRollbackRule());

        // The where condition is built from the image that holds the affected rows: the front
        // image for delete and update, whose rows exist before the change, and the rear image for
        // inserts, whose rows exist only after it. Any other statement type is rejected.
        switch (sqlVisitor.getSQLExplain().getSqlType()) {
            case DELETE:
                txcLog.setWhereCondition(sqlVisitor.getWhereCondition(front));
                break;
            case UPDATE:
                txcLog.setWhereCondition(sqlVisitor.getWhereCondition(front));
                break;
            case INSERT:
                txcLog.setWhereCondition(sqlVisitor.getWhereCondition(rear));
                break;
            case INSERT_ON_DUPLICATE_UPDATE:
                txcLog.setWhereCondition(sqlVisitor.getWhereCondition(rear));
                break;
            default:
                throw new SQLException("unsupported sqltype:" + sqlVisitor.getSQLExplain().getSqlType().value());
        }

        txcLog.txcLogChecker();

        // If addInfor throws on the error limit, addInforCost is skipped, and the pending cost is
        // left for the next statement.
        addInfor(txcLog);

        addInforCost();
    }

    private void addInforCost() {
        if (logger.isAnalyzeEnabled()) {

        	// The filed cost object is replaced at once, so later setter calls cannot change a
        	// cost already in the list.
        	rollbackInfoCost.sequence = AnalyzeLogger.getInstance().getNextSequence();
        	inforCostList.add(rollbackInfoCost);
            rollbackInfoCost =  new RollbackInfoCost();
        }
    }

    /**
     * Marked serialize=false so fastjson does not emit this getter as a property. The result is
     * one sequence/front/self/rear group per filed cost, comma-separated, e.g. "7/3/5/2,8/1/4/0",
     * or an empty string when no cost has been filed.
     */
    @JSONField(serialize = false)
    public String getInforCosts() {
    	
    	StringBuilder sb = new StringBuilder();
    	boolean isFirst = true;
    	
    	for (RollbackInfoCost cost : this.inforCostList) {
    		if (isFirst) {
    			isFirst = false;
    		} else {
    			sb.append(",");
    		}
    		sb.append(cost.sequence).append('/').append(cost.frontImage).append('/').append(cost.self).append('/').append(cost.rearImage);
    	}
    	
        return sb.toString();
    }

}
