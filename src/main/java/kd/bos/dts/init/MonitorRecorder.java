package kd.bos.dts.init;

import java.util.List;

import kd.bos.dts.syncconfig.SyncConfigCompareInfo;

/**
 * Told what the compare of sync configs found and did.
 */
public interface MonitorRecorder {

	void recordFind(List<SyncConfigCompareInfo> configList);

	void recordSend(SyncConfigCompareInfo configInfo);

	void recordNotAvailable(SyncConfigCompareInfo configInfo);
}
