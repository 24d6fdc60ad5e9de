/*
 * Counts produced and consumed rows in a distributed cache so that several nodes can share one
 * latch. Every key joins a cluster-wide prefix with the constructor's key, giving a produced
 * counter, a consumed counter, an end flag and a status map whose fields record per-batch produce,
 * pre-consume and consume counts. Producers call countProduce and endProduce; consumers call
 * preCountConsume and countConsume. await and isFinish compare the two counters, while the clear
 * methods delete entries.
 */
package kd.bos.dts.latch;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dts.Constant;
import kd.bos.instance.Instance;

public class BatchLatchRedisImpl implements BatchLatch {

    private String key;
    private DistributeSessionlessCache store;
    /**
     * The cluster name in the prefix keeps different clusters' latches apart; clearAll matches on
     * this prefix.
     */
    private static final String STORE_KEY = "dts.latch.store." + Instance.getClusterName();

    private static final String PRODUCE_BATCH = "Porduce";
    private static final String CONSUME_BATCH = "Consume";
    private static final String PRE_CONSUME_BATCH = "PreConsume";

    /**
     * Example: k "abc" gives countKey = STORE_KEY + "abc" + "countKey"; the store is the
     * distributed cache of the DTS region.
     */
    public BatchLatchRedisImpl(String k) {
        key = STORE_KEY + k;
        countKey = key + "countKey";
        downCountKey = key + "downCountKey";
        isEndKey = key + "isEndKey";
        statusKey = key + "statusKey";
        store = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(Constant.DTS_REGION);
    }

    private String countKey;
    private String downCountKey;
    private String isEndKey;
    private String statusKey;

    @Override
    public long countConsume(String batchId, int count) {
        // Records this batch's count in the status map, then adds it to the consumed total; incrBy
        // returns the new total.
        store.put(statusKey, getConsumeBatchKey(batchId), String.valueOf(count));
        return store.incrBy(downCountKey, count);
    }

    @Override
    public long countProduce(String batchId, int count) {
        // Same pattern for producers: record the batch's count, then add it to the produced total.
        store.put(statusKey, getProduceBatchKey(batchId), String.valueOf(count));
        return store.incrBy(countKey, count);
    }

    @Override
    public boolean existsPorduceBatchId(String batchId) {
        String value = store.get(statusKey, getProduceBatchKey(batchId));
        // A batch counts as present when its status field is non-empty; since String.valueOf is
        // stored, even a count of 0 is stored as "0" and counts.
        return value != null && value.length() > 0;
    }

    @Override
    public boolean existsConsumeBatchId(String batchId) {
        String value = store.get(statusKey, getConsumeBatchKey(batchId));
        return value != null && value.length() > 0;
    }

    @Override
    public boolean existsPreConsumeBatchId(String batchId) {
        String value = store.get(statusKey, getPreConsumeBatchKey(batchId));
        return value != null && value.length() > 0;
    }

    private String getProduceBatchKey(String batchId) {
        return PRODUCE_BATCH + batchId;
    }

    private String getConsumeBatchKey(String batchId) {
        return CONSUME_BATCH + batchId;
    }

    private String getPreConsumeBatchKey(String batchId) {
        return PRE_CONSUME_BATCH + batchId;
    }

    @Override
    public void endProduce() {
        // The end flag is kept for Integer.MAX_VALUE seconds.
        store.put(isEndKey, "true", Integer.MAX_VALUE, TimeUnit.SECONDS);
    }

    @Override
    public void await() {
        // Polls every 0.5 s (500,000,000 ns) with no timeout until both counters hold the same
        // string, e.g. "10" and "10". It returns at once when no produced counter exists.
        String count = store.get(countKey);
        String downCount = store.get(downCountKey);
        while (count != null && !count.equals(downCount)) {
            LockSupport.parkNanos(500000000L);// 生产者 的 countKey 没人下
            count = store.get(countKey);
            downCount = store.get(downCountKey);
        }
    }

    @Override
    public boolean isFinish() {
        String count = store.get(countKey);
        String downCount = store.get(downCountKey);
        String isEnd = store.get(isEndKey);
        // No produced counter means nothing was produced or the latch was cleared, which is
        // treated as finished.
        if (count == null) {
            return true;
        }

        // Otherwise the latch is finished only after endProduce and with equal totals, e.g. 10
        // produced and 10 consumed.
        if ("true".equals(isEnd) && count.equals(downCount)) {
            return true;
        }
        return false;
    }

    @Override
    public void clear() {
        // Removing statusKey drops the status fields of every batch, not just one.
        store.remove(countKey);
        store.remove(downCountKey);
        store.remove(isEndKey);
        store.remove(statusKey);
    }


    @Override
    public void preCountConsume(String batchid, int batchCount) {
        // Only writes the pre-consume status field; neither counter changes.
        store.put(statusKey, getPreConsumeBatchKey(batchid), String.valueOf(batchCount));
    }

    @Override
    public void clear(String batchid) {
        // Removes just this batch's three status fields; the counters keep their totals.
        store.remove(statusKey,getPreConsumeBatchKey(batchid),getConsumeBatchKey(batchid),getProduceBatchKey(batchid));
    }

    @Override
    public void clearAll() {
        // Deletes every key under the cluster prefix, so the latches of all keys in this cluster
        // go, not only this one's.
        List<String> ls = store.getKeysWithPrefix(STORE_KEY);
        ls.forEach(key -> {
            store.remove(key);
        });
    }
}
