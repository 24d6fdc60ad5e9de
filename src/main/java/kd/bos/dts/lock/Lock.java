package kd.bos.dts.lock;

/**
 * A cluster-wide lock on a key, held until the surrounding transaction ends.
 */
public interface Lock extends AutoCloseable {

	/**
	 * True when the lock was taken.
	 */
	boolean lock();

	@Override
	void close();
}
