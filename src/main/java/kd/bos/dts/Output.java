package kd.bos.dts;

import kd.bos.orm.datasync.DataSyncValue;

/**
 * Writes captured changes to one destination.
 */
public interface Output {

	/**
	 * The main entity whose split key orders the entity's changes.
	 */
	String getMainEntity(String entityNumber);

	/**
	 * Writes the value as it was captured.
	 */
	void trans(String type, DataSyncValue value);

	/**
	 * Re-syncs the value's keys from the source, for data captured before or during an init.
	 */
	void reTrans(String type, DataSyncValue value, String initOperationType, String changeFields);
}
