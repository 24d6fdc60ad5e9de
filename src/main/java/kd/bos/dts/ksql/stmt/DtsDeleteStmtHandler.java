package kd.bos.dts.ksql.stmt;

import java.util.List;

import kd.bos.dts.ksql.DataSqlSyncValue;
import kd.bos.dts.retry.Retry;
import kd.bos.orm.datasync.DestinationTransRule;

/**
 * Changes of a KSQL delete statement: the keys are deleted at the destination.
 */
public class DtsDeleteStmtHandler extends DtsStmtHandler {

	@Override
	public void handle(DestinationTransRule rule, DataSqlSyncValue value) {
		List<Object> ids = value.getTableOids();
		if (ids != null && !ids.isEmpty()) {
			Retry.get().delete(rule, value.getEntityNumber(), ids, 1000);
		}
	}
}
