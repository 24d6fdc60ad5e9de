/*
 * Builds the writer for a destination rule; each call makes a new FullTextOutput, because fulltext
 * is the only destination type accepted, and the SQL variant wraps that writer in a SqlOutput.
 */
package kd.bos.dts;

import kd.bos.dts.exception.DtsErrorCode;
import kd.bos.dts.impl.fulltext.FullTextOutput;
import kd.bos.dts.ksql.SqlOutput;
import kd.bos.exception.KDException;
import kd.bos.orm.datasync.DestinationTransRule;
import kd.bos.orm.datasync.DestinationType;

/**
 * Gives the output of a destination rule.
 */
public class OutputFactory {

	public static Output getOutputter(DestinationTransRule rule) {
		return create(rule);
	}

	/**
	 * The output of captured KSQL statements.
	 */
	public static Output getSqlOutputter(DestinationTransRule rule) {
		return new SqlOutput(rule, create(rule));
	}

	public static OutputIUD getOutputterIUD(DestinationTransRule rule) {
		return create(rule);
	}

	/**
	 * Any other destination type, including a null one, fails with the unsupport error before an
	 * output is built.
	 */
	private static FullTextOutput create(DestinationTransRule rule) {
		if (rule.getType() != DestinationType.fulltext) {
			throw new KDException(DtsErrorCode.unsupport, "destination " + rule.getType());
		}
		return new FullTextOutput(rule);
	}
}
