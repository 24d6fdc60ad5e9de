package kd.bos.dts.ksql.stmt;

import java.util.List;

import kd.bos.dts.ksql.DataSqlSyncValue;
import kd.bos.dts.retry.Retry;
import kd.bos.orm.datasync.DestinationTransRule;

/**
 * Handles a change made by one type of KSQL statement. By default the changed keys are synced
 * again from the source.
 */
public class DtsStmtHandler {

	public void handle(DestinationTransRule rule, DataSqlSyncValue value) {
		List<Object> ids = value.getTableOids();
		if (ids != null && !ids.isEmpty()) {
			Retry.get().retry(rule, value.getEntityNumber(), ids);
		}
	}
}
