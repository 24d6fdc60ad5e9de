package kd.bos.dts.retry;

import java.util.List;
import java.util.Map;

import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.datasync.DestinationTransRule;

/**
 * Consumer of the retry queue: syncs the ids that Retry.send queued again from the source.
 */
public class RetryConsumer implements MessageConsumer {

	@SuppressWarnings("unchecked")
	@Override
	public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
		Map<String, Object> map = (Map<String, Object>) message;
		DestinationTransRule rule = (DestinationTransRule) map.get("destination");
		String entityNumber = (String) map.get("entityNumber");
		List<Object> ids = (List<Object>) map.get("ids");
		try {
			Retry.get().retry(rule, entityNumber, ids);
		} catch (Exception e) {
			// kept for the next retry round
			ExceptionLogger.log(RetryConsumer.class, "retry error: " + entityNumber, e);
			Retry.get().failedForRetryIds(rule, entityNumber, ids);
		}
	}
}
