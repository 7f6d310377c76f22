package com.taobao.txc.parser.visitor.api;

import com.taobao.txc.parser.struct.TxcTable;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcStatement;

import java.sql.SQLException;

/**
 * UPDATE visitor that adds a front-image overload taking an extra started flag.
 */
public interface ITxcUpdateVisitor extends ITxcVisitor {
	public boolean isCommitOnSuccess();
	public boolean isHotDataResolved();
	public TxcTable executeAndGetFrontImage(ITxcStatement awareStatement, boolean started) throws SQLException;

}
