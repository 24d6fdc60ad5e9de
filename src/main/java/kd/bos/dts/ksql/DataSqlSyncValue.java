package kd.bos.dts.ksql;

import kd.bos.ksql.dom.stmt.SqlStmt;
import kd.bos.orm.datasync.DataSyncValue;

/**
 * A captured change made by a KSQL statement: the entity, table and keys, and the statement.
 */
public class DataSqlSyncValue extends DataSyncValue {

	private static final long serialVersionUID = 1L;

	private SqlStmt stmt;

	public SqlStmt getStmt() {
		return stmt;
	}

	public void setStmt(SqlStmt stmt) {
		this.stmt = stmt;
	}
}
