package com.taobao.txc.parser.struct;

import com.alibaba.fastjson.annotation.JSONField;

import java.sql.SQLException;

/**
 * One undo entry: the statement, its kind, the image query and the row images before and after
 * it. Both images are empty tables until set. xid and bid are not serialized; the rollback sets
 * them after decoding.
 */
public class RollbackInfor {

    public String sql;
    public SqlType sqlType;
    public String selectSql;
    public String whereCondition;
    public String rollbackRule;
    /**
     * Both images start as empty tables, not null.
     */
    public TxcTable frontImage = new TxcTable();
    public TxcTable rearImage = new TxcTable();

    /**
     * Left out of the JSON, so a decoded entry has xid null and bid 0 until the setters run.
     */
    @JSONField(serialize = false)
    private String xid;
    @JSONField(serialize = false)
    private long bid;

    public TxcTable getFrontImage() {
        return frontImage;
    }

    public void setFrontImage(TxcTable frontImage) {
        this.frontImage = frontImage;
    }

    public TxcTable getRearImage() {
        return rearImage;
    }

    public void setRearImage(TxcTable rearImage) {
        this.rearImage = rearImage;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public SqlType getSqlType() {
        return sqlType;
    }

    public void setSqlType(SqlType sqlType) {
        this.sqlType = sqlType;
    }

    public void setSelectSql(String selectSql) {
        this.selectSql = selectSql;
    }

    public void setWhereCondition(String whereCondition) {
        this.whereCondition = whereCondition;
    }

    public String getRollbackRule() {
        return rollbackRule;
    }

    public void setRollbackRule(String rollbackRule) {
        this.rollbackRule = rollbackRule;
    }

    /**
     * The getter carries the annotation too, because fastjson serializes through getters.
     */
    @JSONField(serialize = false)
    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    @JSONField(serialize = false)
    public long getBid() {
        return bid;
    }

    public void setBid(long bid) {
        this.bid = bid;
    }

    /**
     * Checks the entry can be rolled back: a known kind, images with a primary key when they hold
     * lines, and for an UPDATE without rule one after row per before row.
     */
    public void txcLogChecker() throws SQLException {
        // A missing kind is reported before the images are examined.
        if (sqlType == null) {
            throw new SQLException("undo log without sql type: " + sql);
        }
        // The front image is checked first, so when both are bad the front one is reported.
        checkImage(frontImage);
        checkImage(rearImage);
        // A rollback rule removes the equal-count requirement; without one, e.g. 3 rows before and
        // 2 after throws.
        if (sqlType == SqlType.UPDATE && rollbackRule == null && frontImage.linesNum() != rearImage.linesNum()) {
            throw new SQLException(String.format("line num changed (%d:%d): %s", frontImage.linesNum(), rearImage.linesNum(), sql));
        }
    }

    private void checkImage(TxcTable image) throws SQLException {
        if (image == null) {
            throw new SQLException("undo log without image: " + sql);
        }
        // An image without lines needs no table meta; only one holding lines needs a primary key
        // name.
        if (image.linesNum() > 0 && (image.getTableMeta() == null || image.getTableMeta().getPkName() == null)) {
            throw new SQLException("table without primary key: " + image.getTableName());
        }
    }

    public String toShortString() {
        // Logs line counts instead of row contents.
        return String.format("[%s] %s front:%d rear:%d rule:%s", sqlType, sql, frontImage.linesNum(), rearImage.linesNum(), rollbackRule);
    }

    @Override
    public String toString() {
        return String.format("[%s] sql:%s select:%s where:%s rule:%s front:%s rear:%s", sqlType, sql, selectSql, whereCondition,
            rollbackRule, frontImage, rearImage);
    }
}
