package kd.bos.dts.rateofprogress;

/**
 * Gives the import progress of a split key.
 */
public class RateofprogressFactory {

	public static Rateofprogress get(String key) {
		return new Rateofprogress(key);
	}
}
