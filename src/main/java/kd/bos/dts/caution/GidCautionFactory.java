package kd.bos.dts.caution;

/**
 * Gives the init window of a split key; the state lives in the cache, so a new handle is cheap.
 */
public class GidCautionFactory {

	public static GidCaution get(String key) {
		return new GidCaution(key);
	}
}
