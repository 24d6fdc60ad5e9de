/*
 * Returns a new full-text consistency checker for a rule; any destination type other than
 * fulltext, including none, fails with the unsupport error.
 */
package kd.bos.dts.check.consistence;

import kd.bos.dts.exception.DtsErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.datasync.DestinationTransRule;
import kd.bos.orm.datasync.DestinationType;

/**
 * Gives the consistency checker of a destination rule.
 */
public class ConsistenceCheckerFactory {

	public static ConsistenceChecker getChecker(DestinationTransRule rule) {
		if (rule.getType() != DestinationType.fulltext) {
			throw new KDException(DtsErrorCode.unsupport, "destination " + rule.getType());
		}
		return new FullTextConsistenceChecker(rule);
	}
}
