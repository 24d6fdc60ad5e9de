/*
 * Rejects statements that have no sync path. handle always throws an unsupported KDException
 * naming the statement's class, or null when the value has no statement.
 */
package kd.bos.dts.ksql.stmt;

import kd.bos.dts.exception.DtsErrorCode;
import kd.bos.dts.ksql.DataSqlSyncValue;
import kd.bos.exception.KDException;
import kd.bos.orm.datasync.DestinationTransRule;

/**
 * KSQL statements that cannot be synced.
 */
public class UnsupportStmtHandler extends DtsStmtHandler {

	@Override
	public void handle(DestinationTransRule rule, DataSqlSyncValue value) {
		throw new KDException(DtsErrorCode.unsupport, "ksql statement " + (value.getStmt() == null ? null : value.getStmt().getClass().getName()));
	}
}
