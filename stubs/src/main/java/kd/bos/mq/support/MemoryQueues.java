// Stand-in for the platform's MQ broker: named in-JVM queues whose messages stay until a consumer takes them.
package kd.bos.mq.support;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;

public class MemoryQueues {

    private static final Map<String, LinkedBlockingDeque<Envelope>> queues = new ConcurrentHashMap<>();

    /** The queue of that region and name, created on first use. */
    public static LinkedBlockingDeque<Envelope> get(String region, String queue) {
        return queues.computeIfAbsent(region + "/" + queue, k -> new LinkedBlockingDeque<>());
    }

    /** A queued message: serialised body and the publisher's account. */
    public static class Envelope {
        final byte[] body;
        final String accountId;
        final String tenantId;
        final String messageId;

        public Envelope(byte[] body, String accountId, String tenantId, String messageId) {
            this.body = body;
            this.accountId = accountId;
            this.tenantId = tenantId;
            this.messageId = messageId;
        }
    }
}
