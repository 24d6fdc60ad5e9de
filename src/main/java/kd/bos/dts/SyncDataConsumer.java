package kd.bos.dts;

import java.util.Map;

import kd.bos.dts.consume.impl.ConsumeExecutor;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;

/**
 * Consumer of the data queues and of the wait-init queues.
 */
public class SyncDataConsumer implements MessageConsumer {

	@SuppressWarnings("unchecked")
	@Override
	public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
		ConsumeExecutor.consume((Map<String, Object>) message);
	}
}
