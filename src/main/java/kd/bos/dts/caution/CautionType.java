package kd.bos.dts.caution;

/**
 * Where a captured change's gid lies against the last init window of its split key.
 */
public enum CautionType {
	/** an init is running */
	running,
	/** before the window */
	left,
	/** inside the window */
	in,
	/** after the window, or no window */
	right
}
