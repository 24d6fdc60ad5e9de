// Stand-in for the platform's queue manager: queue definitions per region and one lazily made consumer per queue.
package kd.bos.mq.support;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.rabbit.RabbitConsumer;

public class QueueManager {

    private static final Map<String, QueueDef> defs = new ConcurrentHashMap<>();
    private static final Map<String, Consumer> consumers = new ConcurrentHashMap<>();

    public static void add(String region, QueueDef def) {
        defs.put(key(region, def.getName()), def);
    }

    public static Consumer getLazyInitConsumer(String region, String queueName) {
        String key = key(region, queueName);
        QueueDef def = defs.get(key);
        if (def == null) {
            throw new KDException(new ErrorCode("mq.queueUndefined", "Queue {0} of region {1} is not defined."),
                    queueName, region);
        }
        return consumers.computeIfAbsent(key, k -> new RabbitConsumer(region, def));
    }

    public static Set<String> getRunningQueueNames(String region) {
        Set<String> names = new TreeSet<>();
        for (Consumer c : consumers.values()) {
            if (c.region.equals(region) && c.isRunning()) {
                names.add(c.def.getName());
            }
        }
        return names;
    }

    private static String key(String region, String queueName) {
        return region + "/" + queueName;
    }
}
