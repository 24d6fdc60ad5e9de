/*
 * Re-syncs chosen records of an entity to a destination. send posts a retry request with the
 * destination rule, entity number and ids to the DTS retry queue. retry is the worker side: it
 * splits the ids into chunks of 1000 and, for each chunk, deletes the rows at the destination,
 * then re-imports them from the source through the destination's insert outputter.
 * failedForRetryIds stores ids for later and suspends online sync for the entity and destination.
 */
package kd.bos.dts.retry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;

import kd.bos.dts.Constant;
import kd.bos.dts.DtsMsgSender;
import kd.bos.dts.DtsUtils;
import kd.bos.dts.OutputFactory;
import kd.bos.dts.OutputIUD;
import kd.bos.dts.RowInfo;
import kd.bos.dts.init.DtsSnapConfigDao;
import kd.bos.dts.init.QueryAndImport;
import kd.bos.dts.syncconfig.SyncConfigInfo;
import kd.bos.orm.datasync.DestinationTransRule;
import kd.bos.orm.datasync.OperationType;
import kd.bos.orm.query.QFilter;

public class Retry {

    /**
     * Passed as the configured field list of the re-import query.
     */
    private final static String ALLFILTER = "*";
    /**
     * 内部类实现单例模式
     */
    private static class RetryServiceHandler {
        private static final Retry INSTANCE = new Retry();
    }

    public static Retry get() {
        return RetryServiceHandler.INSTANCE;
    }

    /**
     * The map keys are "destination", "entityNumber" and "ids", matching retry's parameters.
     */
    public void send(DestinationTransRule destRule, String entityNumber, List<Object> ids){
        Map<String , Object> map = new HashMap<>();
        map.put("destination", destRule);
        map.put("entityNumber", entityNumber);
        map.put("ids", ids);
        DtsMsgSender.send(Constant.DTS_REGION, Constant.DTS_RETRY_QUEUE, map);
    }

    public void retry(DestinationTransRule destRule, String entityNumber, List<Object> ids) {
        int batchSize = 1000;
        // Example: 2,500 ids produce chunks of 1000, 1000 and 500. The 1001st id triggers a full
        // chunk, after which the list is cleared and restarted with that id. subRetry gets the
        // same list object every time, so it must not hold on to it after returning.
        if (ids.size() <= batchSize) {
            subRetry(destRule, entityNumber, ids, batchSize);
        } else {
            List<Object> subids = new ArrayList<>();
            ids.forEach(id -> {
                if (subids.size() < batchSize) {
                    subids.add(id);
                } else {
                    subRetry(destRule, entityNumber, subids, batchSize);
                    subids.clear();
                    subids.add(id);
                }
            });
            if (!subids.isEmpty()) {
                subRetry(destRule, entityNumber, subids, batchSize);
            }
        }
    }

    private void subRetry(DestinationTransRule destRule, String entityNumber, List<Object> ids, int batchSize) {
        // Deleting first means the re-inserted rows replace whatever the destination held for
        // these ids.
        delete(destRule, entityNumber, ids, batchSize);
        List<Object> filterIds = ids;
        // 主键为整型时把字符串 id 转为 Long
        if (DtsUtils.isEntityPkyIsInteger(entityNumber)) {
            List<Object> realIds = new ArrayList<>(ids.size());
            try {
                ids.forEach(id -> {
                    if (id instanceof Long) {
                        realIds.add(id);
                    } else if (id instanceof String) {
                        realIds.add(Long.parseLong((String)id));
                    }
                });
                filterIds = realIds;
            } catch (Exception e) {
                filterIds = ids;
            }
        }
        String pkName = DtsUtils.getEntityPKName(entityNumber);
        QFilter filter = new QFilter(pkName, "in", filterIds);
        QFilter[] filters = {filter};
        SyncConfigInfo scinfo = new SyncConfigInfo();
        scinfo.setEntitynumber(entityNumber);
        scinfo.setConfiggedEntityfields(ALLFILTER);
        OutputIUD outputiud = OutputFactory.getOutputterIUD(destRule);
        // The import passes each page of rows to insertTrans.
        Consumer<List<RowInfo>> consumer = data -> outputiud.insertTrans(data);
        // Pauses about 5 ms (5,000,000 ns) before querying the source.
        LockSupport.parkNanos(5000000L);
        QueryAndImport.get().importData(destRule, scinfo, batchSize, consumer, filters);
    }

    public void delete(DestinationTransRule destRule, String entityNumber, List<Object> ids, int batchSize){
        String deleteType = OperationType.DELETE.getName();
        // A flush happens only once the list exceeds batchSize, at 1001 rows for 1000, and the
        // rest is flushed after the loop. A chunk from retry holds at most 1000 ids, so it goes
        // out in one deleteTrans call.
        List<RowInfo> esconsumers = new ArrayList<>(4);
        String tableName = DtsUtils.getTableNameByEntityNumber(entityNumber);
        OutputIUD outputiud = OutputFactory.getOutputterIUD(destRule);
        for (Object id : ids) {
            RowInfo r = new RowInfo();
            r.setType(deleteType);
            r.setKey(id);
            r.setTable(tableName);
            r.setEntityNumber(entityNumber);
            esconsumers.add(r);
            if (esconsumers.size() > batchSize) {
                outputiud.deleteTrans(esconsumers);
                esconsumers.clear();
            }
        }
        if (esconsumers.size() > 0) {
            outputiud.deleteTrans(esconsumers);
        }
    }

    /**
     * Stores the ids for a later retry, then suspends online sync for this entity and destination.
     */
    public void failedForRetryIds(DestinationTransRule destination, String entityNumber, List<Object> ids) {
        RetryStroage.get().store(destination, entityNumber, ids);
        DtsSnapConfigDao.instance.suspendOnlineException(entityNumber, destination);
    }
}
