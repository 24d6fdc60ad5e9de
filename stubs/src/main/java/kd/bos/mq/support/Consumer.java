// Stand-in for the platform's queue consumer: daemon threads that deliver a queue's messages to its MessageConsumer classes.
package kd.bos.mq.support;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.config.ConsumerDef;
import kd.bos.mq.config.QueueDef;

public abstract class Consumer {

    private static final Log log = LogFactory.getLog(Consumer.class);
    private static final MessageAcker acker = new MessageAcker() {
    };

    final String region;
    final QueueDef def;
    // The running flag of the current thread set; null when never started.
    private AtomicBoolean alive;
    private List<Thread> threads = new ArrayList<>();

    protected Consumer(String region, QueueDef def) {
        this.region = region;
        this.def = def;
    }

    public synchronized void start() {
        if (isRunning()) {
            return;
        }
        final AtomicBoolean flag = new AtomicBoolean(true);
        final LinkedBlockingDeque<MemoryQueues.Envelope> queue = MemoryQueues.get(region, def.getName());
        alive = flag;
        threads = new ArrayList<>();
        if (def.getConsumers() != null) {
            for (final ConsumerDef cd : def.getConsumers()) {
                for (int i = 0; i < Math.max(1, cd.getConcurrency()); i++) {
                    Thread t = new Thread(() -> deliver(queue, cd.getClassName(), flag),
                            "mq-" + def.getName() + "-" + threads.size());
                    t.setDaemon(true);
                    threads.add(t);
                    t.start();
                }
            }
        }
    }

    public void $$stop() {
        List<Thread> stopped;
        synchronized (this) {
            if (alive != null) {
                alive.set(false);
            }
            stopped = threads;
        }
        // Wait for the threads to finish the message in hand (not when a consumer stops itself).
        for (Thread t : stopped) {
            if (t != Thread.currentThread()) {
                try {
                    t.join(5000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    public synchronized boolean isRunning() {
        return alive != null && alive.get();
    }

    private void deliver(LinkedBlockingDeque<MemoryQueues.Envelope> queue, String className, AtomicBoolean flag) {
        MessageConsumer target;
        try {
            target = (MessageConsumer) Class.forName(className).newInstance();
        } catch (Exception e) {
            log.error("cannot create consumer " + className + " of queue " + def.getName(), e);
            return;
        }
        while (flag.get()) {
            MemoryQueues.Envelope envelope;
            try {
                envelope = queue.poll(100, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ie) {
                return;
            }
            if (envelope == null) {
                continue;
            }
            if (!flag.get()) {
                // Stopped while taking it: the message goes back to the head.
                queue.addFirst(envelope);
                return;
            }
            RequestContext ctx = RequestContext.create();
            ctx.setAccountId(envelope.accountId);
            ctx.setTenantId(envelope.tenantId);
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(envelope.body))) {
                target.onMessage(in.readObject(), envelope.messageId, false, acker);
            } catch (Throwable t) {
                log.error("message " + envelope.messageId + " of queue " + def.getName() + " dropped: " + t.getMessage(), t);
            } finally {
                RequestContext.set(null);
            }
        }
    }
}
