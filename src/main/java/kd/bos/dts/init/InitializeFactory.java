/*
 * Chooses the initializer for a rule. Only full-text destinations have one, and any other type
 * raises an unsupported KDException naming the type.
 */
package kd.bos.dts.init;

import kd.bos.dts.exception.DtsErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.datasync.DestinationTransRule;
import kd.bos.orm.datasync.DestinationType;

/**
 * Gives the initializer of a destination.
 */
public class InitializeFactory {

	public static Initialize getInitializer(DestinationTransRule rule) {
		if (rule.getType() == DestinationType.fulltext) {
			return new FullTextInitialize(rule);
		}
		throw new KDException(DtsErrorCode.unsupport, "destination type " + rule.getType());
	}
}
