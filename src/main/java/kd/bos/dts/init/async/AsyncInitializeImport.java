/*
 * Hands lists of row generators to an asynchronous queue and later runs them against a destination
 * initializer. send packs a batch id, the generators, the destination rule, an entity key and a
 * batch count into a map under the public key constants and posts it to the DTS async-init queue.
 * apply is the receiving side: it resolves one initializer for the rule and feeds every
 * generator's rows through it. One shared instance is reached through get.
 */
package kd.bos.dts.init.async;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dts.Constant;
import kd.bos.dts.DtsMsgSender;
import kd.bos.dts.RowInfo;
import kd.bos.dts.init.AbstractInitialize;
import kd.bos.dts.init.AbstractRowGenerator;
import kd.bos.dts.init.InitializeFactory;
import kd.bos.orm.datasync.DestinationTransRule;

public class AsyncInitializeImport {

    /**
     * Holder idiom: the instance is created on the first get call, and class initialization
     * guarantees only one is built.
     */
    private static class Handler {
        private static final AsyncInitializeImport INSTANCE = new AsyncInitializeImport();
    }

    public static AsyncInitializeImport get() {
        return Handler.INSTANCE;
    }

    /**
     * Keys of the message map built by send; the key stored under DESTINATIONTYPE holds the
     * destination rule, not a list of consumers.
     */
    public static final String ROWGENERATORS = "rowGenerators";
    public static final String BATCHID = "batchId";
    public static final String DESTINATIONTYPE = "consumers";
    public static final String ENTITYKEY = "entityKey";
    public static final String BATCHCOUNT = "batchCount";

    public void send(String batchId, List<AbstractRowGenerator> rowGenerators, DestinationTransRule destination, String entityKey, int batchCount) {
        Map<String, Object> map = new HashMap<>();
        map.put(BATCHID, batchId);
        map.put(ROWGENERATORS, rowGenerators);
        map.put(DESTINATIONTYPE, destination);
        map.put(ENTITYKEY, entityKey);
        map.put(BATCHCOUNT, batchCount);
        DtsMsgSender.send(Constant.DTS_REGION, Constant.DTS_ASYNC_INIT_QUEUE, map);
    }

    public void apply(List<AbstractRowGenerator> rowGenerators, DestinationTransRule ruleType, String entityKey, int batchCount) {
        AbstractInitialize initializer = (AbstractInitialize) InitializeFactory.getInitializer(ruleType);
        // The intersection cast makes the lambda's class implement Serializable as well as
        // Consumer.
        Consumer<List<RowInfo>> consumer = (Consumer<List<RowInfo>> & Serializable) data -> {
            initializer.doTransmitData(data);
        };
        // Generators run one after another; each pushes its rows to the shared consumer and then
        // has clear called before the next generator starts.
        rowGenerators.forEach(generator -> {
            generator.consumDatas(consumer);
            generator.clear();
        });
    }

}
