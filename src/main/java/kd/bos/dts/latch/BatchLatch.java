package kd.bos.dts.latch;

/**
 * Counts the rows of produced and consumed batches, so that a producer can wait for its
 * consumers.
 */
public interface BatchLatch {

	long countConsume(String batchId, int count);

	long countProduce(String batchId, int count);

	boolean existsPorduceBatchId(String batchId);

	boolean existsConsumeBatchId(String batchId);

	boolean existsPreConsumeBatchId(String batchId);

	void endProduce();

	void await();

	boolean isFinish();

	void clear();

	void preCountConsume(String batchid, int batchCount);

	void clear(String batchid);

	void clearAll();
}
