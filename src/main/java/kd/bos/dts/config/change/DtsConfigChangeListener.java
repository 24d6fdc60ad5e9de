package kd.bos.dts.config.change;

/**
 * Told when a sync config changes.
 */
public interface DtsConfigChangeListener {

	void onConfigChange(DtsConfigChangeInfo info);
}
