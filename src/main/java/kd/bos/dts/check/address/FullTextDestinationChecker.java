/*
 * Checks a full-text region by asking its engine to answer; because check either returns true or
 * throws, any failure is logged as a warning and reported as unavailable.
 */
package kd.bos.dts.check.address;

import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.dts.impl.fulltext.access.ESAccess;

/**
 * A full-text region is available when its engine answers.
 */
public class FullTextDestinationChecker implements DestinationChecker {

	private final String region;

	public FullTextDestinationChecker(String region) {
		this.region = region;
	}

	@Override
	public boolean isAvailable() {
		try {
			return ESAccess.get(region).check();
		} catch (Exception e) {
			ExceptionLogger.log(FullTextDestinationChecker.class, "fulltext region not available: " + region, e);
			return false;
		}
	}
}
