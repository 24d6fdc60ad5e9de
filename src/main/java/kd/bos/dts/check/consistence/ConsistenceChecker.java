package kd.bos.dts.check.consistence;

import java.util.Set;

import org.roaringbitmap.longlong.Roaring64NavigableMap;

/**
 * Compares an entity's source rows with its destination.
 */
public interface ConsistenceChecker {

	/**
	 * The source count less the destination count.
	 */
	long getDiffCount(long sourceCount, String entityNumber);

	/**
	 * The ids missing at the destination.
	 */
	Set<Object> checkPksExists(String entityNumber, Set<Object> ids, Class<?> idType);

	/**
	 * The destination's integer ids that are not in the source bitmap.
	 */
	Set<Object> checkPksNotInWithBitmap(String entityNumber, Roaring64NavigableMap sourceIds);

	/**
	 * The destination's ids that are not in the source ids.
	 */
	Set<Object> checkPksNotIn(String entityNumber, Set<Object> sourceIds, Class<?> idType);
}
