package kd.bos.dts.check.address;

/**
 * Tells whether a destination address can be written to.
 */
public interface DestinationChecker {

	boolean isAvailable();
}
