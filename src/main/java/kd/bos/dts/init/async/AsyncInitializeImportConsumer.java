package kd.bos.dts.init.async;

import java.util.List;
import java.util.Map;

import kd.bos.dts.init.AbstractRowGenerator;
import kd.bos.dts.latch.BatchLatchRedisImpl;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.datasync.DestinationTransRule;

/**
 * Consumer of the async-import queue: applies a batch and counts it on the import's latch.
 */
public class AsyncInitializeImportConsumer implements MessageConsumer {

	@SuppressWarnings("unchecked")
	@Override
	public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
		Map<String, Object> map = (Map<String, Object>) message;
		String batchId = (String) map.get(AsyncInitializeImport.BATCHID);
		String entityKey = (String) map.get(AsyncInitializeImport.ENTITYKEY);
		int batchCount = (Integer) map.get(AsyncInitializeImport.BATCHCOUNT);
		try {
			AsyncInitializeImport.get().apply((List<AbstractRowGenerator>) map.get(AsyncInitializeImport.ROWGENERATORS),
					(DestinationTransRule) map.get(AsyncInitializeImport.DESTINATIONTYPE), entityKey, batchCount);
		} finally {
			// Counted even when the batch failed, so that the waiting import does not hang.
			new BatchLatchRedisImpl(entityKey).countConsume(batchId, batchCount);
		}
	}
}
