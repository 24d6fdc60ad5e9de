/*
 * Maps a destination type name to its address checker; only the fulltext type has one, and any
 * other name fails with the unsupport error.
 */
package kd.bos.dts.check.address;

import kd.bos.dts.exception.DtsErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.datasync.DestinationType;

/**
 * Gives the checker of a destination address.
 */
public class DestinationCheckerFactory {

	public static DestinationChecker getChecker(String destType, String region) {
		if (DestinationType.getType(destType) != DestinationType.fulltext) {
			throw new KDException(DtsErrorCode.unsupport, "destination " + destType);
		}
		return new FullTextDestinationChecker(region);
	}
}
