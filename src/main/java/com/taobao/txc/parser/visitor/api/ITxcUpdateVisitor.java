package com.taobao.txc.parser.visitor.api;

import com.taobao.txc.parser.struct.TxcTable;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcStatement;

import java.sql.SQLException;

/**
 * UPDATE visitor that adds a front-image overload taking a flag that allows hot-data resolution.
 */
public interface ITxcUpdateVisitor extends ITxcVisitor {
	public boolean isCommitOnSuccess();
	public boolean isHotDataResolved();
	public TxcTable executeAndGetFrontImage(ITxcStatement st, boolean canDoHotDataResolve) throws SQLException;

}
