// Stand-in for the platform's MQ factory: publishers that put Java-serialised copies on the in-JVM queues.
package kd.bos.mq;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.bos.mq.support.MemoryQueues;

public class MQFactory {

    private static final MQFactory instance = new MQFactory();

    public static MQFactory get() {
        return instance;
    }

    public MessagePublisher createSimplePublisher(final String region, final String queue) {
        return new MessagePublisher() {
            @Override
            public void publish(Object msg) {
                final MemoryQueues.Envelope e = envelope(msg);
                MemoryQueues.get(region, queue).add(e);
            }

            @Override
            public void publishInDbTranscation(String routeKey, Object msg) {
                // The copy and the account are taken now; the message is queued on commit.
                final MemoryQueues.Envelope e = envelope(msg);
                TX.afterCommit(() -> MemoryQueues.get(region, queue).add(e));
            }

            @Override
            public void close() {
            }
        };
    }

    private static MemoryQueues.Envelope envelope(Object msg) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(msg);
        } catch (IOException e) {
            throw new IllegalArgumentException("message is not serialisable: " + e.getMessage(), e);
        }
        RequestContext ctx = RequestContext.get();
        return new MemoryQueues.Envelope(bytes.toByteArray(), ctx == null ? null : ctx.getAccountId(),
                ctx == null ? null : ctx.getTenantId(), UUID.randomUUID().toString());
    }
}
