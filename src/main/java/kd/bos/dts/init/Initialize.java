package kd.bos.dts.init;

import kd.bos.dts.syncconfig.SyncConfigCompareInfo;
import kd.bos.orm.datasync.OperationType;

/**
 * Applies a config change to its destination.
 */
public interface Initialize {

	/**
	 * True when the change has nothing to apply.
	 */
	boolean isSkip(SyncConfigCompareInfo compare);

	void initCreateEntityMeta(SyncConfigCompareInfo compare);

	void initImportEntityData(SyncConfigCompareInfo compare);

	void updateEntity(SyncConfigCompareInfo compare);

	void deleteEntity(SyncConfigCompareInfo compare);

	void notifyEndInit(OperationType operationType, String entityNumber);
}
