/*
 * Overrides both of the parent's write paths so that the before and after images come from one
 * locking query built here, not from the visitor's own capture methods. The query is the visitor's
 * select SQL plus its where condition with FOR UPDATE appended. The same string runs before and
 * after the statement, so both images cover the same row set. Unlike the parent, these paths
 * record no analyze timings; the skip check and the autocommit dispatch in execute are inherited.
 */
package com.taobao.txc.resourcemanager.executor.unrc;

import com.taobao.txc.parser.struct.TxcRuntimeContext;
import com.taobao.txc.parser.visitor.api.ITxcVisitor;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcConnection;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcStatement;
import com.taobao.txc.resourcemanager.jdbc.executor.api.ISqlExecutor;

import java.sql.SQLException;
import java.sql.Statement;

public class InsertDupKeyUnRC<T> extends AtExecutorUnRC<T> {


	public InsertDupKeyUnRC(ITxcConnection conn, ITxcStatement st, ISqlExecutor<T> sqlExecutor, ITxcVisitor sqlVisitor)
            throws SQLException {
		super(conn, st, sqlExecutor, sqlVisitor);
    }


    @Override
	public T updateAutoCommitTrue(Object... args) throws SQLException {

		ITxcVisitor sqlVisitor = this.getSqlVisitor();
		ITxcConnection txcConn = this.getTxcConn();
		ITxcStatement txcSt = this.getTxcSt();
		ISqlExecutor<T> sqlExecutor = this.getSqlExecutor();
		T result = sqlExecutor.mockExecute(0);
		Statement statement = txcSt.getTargetStatement();

		TxcRuntimeContext context = txcConn.getTxcRuntimeContext();

		txcConn.setAutoCommit(false);
		try {
			// FOR UPDATE holds locks on the selected rows until the local transaction ends, so no
			// other writer can change them between the front image, the statement and the rear
			// image.
			String selectForUpdate = sqlVisitor.getSelectSql()
					+ sqlVisitor.getWhereCondition(txcSt) + " FOR UPDATE";
			sqlVisitor.setFrontImage(sqlVisitor.executeFront(txcSt,
					selectForUpdate));

			result = sqlExecutor.execute(statement, args);

			sqlVisitor.setRearImage(sqlVisitor.executeRear(txcSt,
					selectForUpdate));

			// Added after the rear image so the record holds both images, and before commit so the
			// whole sequence succeeds or rolls back together.
			context.addUndoLog(sqlVisitor);
			txcConn.commit();
		}
		catch (Throwable e) {
			txcConn.rollback();
			throw new SQLException(e);
		}
		finally {
			txcConn.setAutoCommit(true);
		}
		return result;
	}

	@Override
	public T updateAutoCommitFalse(Object... args) throws SQLException {
		ITxcVisitor sqlVisitor = this.getSqlVisitor();
		ITxcConnection txcConn = this.getTxcConn();
		ITxcStatement txcSt = this.getTxcSt();
		ISqlExecutor<T> sqlExecutor = this.getSqlExecutor();
		T result = sqlExecutor.mockExecute(0);
		Statement statement = txcSt.getTargetStatement();
		TxcRuntimeContext context = txcConn.getTxcRuntimeContext();
		try {
			String selectForUpdate = sqlVisitor.getSelectSql()
					+ sqlVisitor.getWhereCondition(txcSt) + " FOR UPDATE";
			sqlVisitor.setFrontImage(sqlVisitor.executeFront(txcSt,
					selectForUpdate));

			result = sqlExecutor.execute(statement, args);

			sqlVisitor.setRearImage(sqlVisitor.executeRear(txcSt,
					selectForUpdate));

			context.addUndoLog(sqlVisitor);
		}
		catch (Throwable e) {
			throw new SQLException(e);
		}
		return result;
	}

}
