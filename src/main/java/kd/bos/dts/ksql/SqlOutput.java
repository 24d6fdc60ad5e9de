package kd.bos.dts.ksql;

import kd.bos.dts.Output;
import kd.bos.orm.datasync.DataSyncValue;
import kd.bos.orm.datasync.DestinationTransRule;
import kd.bos.orm.datasync.OperationType;

/**
 * Writes changes made by KSQL statements: each goes to the handler of its statement type.
 */
public class SqlOutput implements Output {

	private final DestinationTransRule rule;
	private final Output output;

	public SqlOutput(DestinationTransRule rule, Output output) {
		this.rule = rule;
		this.output = output;
	}

	@Override
	public String getMainEntity(String entityNumber) {
		return output.getMainEntity(entityNumber);
	}

	@Override
	public void trans(String type, DataSyncValue value) {
		DataSqlSyncValue sqlValue = (DataSqlSyncValue) value;
		DtsStmtFactory.getDtsStmtParse(sqlValue.getStmt()).handle(rule, sqlValue);
	}

	/**
	 * Handled as captured, unless the init deleted the entity's config.
	 */
	@Override
	public void reTrans(String type, DataSyncValue value, String initOperationType, String changeFields) {
		if (!OperationType.DELETE.getName().equals(initOperationType)) {
			trans(type, value);
		}
	}
}
