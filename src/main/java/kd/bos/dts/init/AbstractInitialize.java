/*
 * Runs an init import of one entity for a rule, reading source rows through QueryAndImport in
 * batches of BATCH_SIZE and counting progress under the entity's split key. Subclasses write each
 * batch in doTransmitData. In async mode the batches are instead sent as key-only generators and
 * tracked on a latch.
 */
package kd.bos.dts.init;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dts.DtsUtils;
import kd.bos.dts.RowInfo;
import kd.bos.dts.init.async.AsyncInitializeImport;
import kd.bos.dts.latch.BatchLatch;
import kd.bos.dts.latch.BatchLatchRedisImpl;
import kd.bos.dts.rateofprogress.Rateofprogress;
import kd.bos.dts.rateofprogress.RateofprogressFactory;
import kd.bos.dts.syncconfig.SyncConfigInfo;
import kd.bos.id.IDService;
import kd.bos.orm.datasync.DestinationTransRule;

/**
 * Imports an entity's source rows into a destination, in batches; with dts.init.import.async the
 * batches travel through the async-import queue and are counted on a latch.
 */
public abstract class AbstractInitialize implements Initialize {

	protected static final int BATCH_SIZE = 1000;

	protected DestinationTransRule rule;

	protected AbstractInitialize(DestinationTransRule rule) {
		this.rule = rule;
	}

	/**
	 * Writes one batch of source rows to the destination.
	 */
	public abstract void doTransmitData(List<RowInfo> rows);

	protected void importData(SyncConfigInfo config) {
		String entityKey = DtsUtils.getEntitySplitKey(config.getEntitynumber(), rule.getType().getName(), rule.getRegion(), rule.getMappingrule());
		Rateofprogress progress = RateofprogressFactory.get(entityKey);
		if (!DtsUtils.isAsyncInitImportData()) {
			QueryAndImport.get().importData(rule, config, BATCH_SIZE, rows -> {
				doTransmitData(rows);
				progress.add(rows.size());
			}, null);
			return;
		}
		BatchLatch latch = new BatchLatchRedisImpl(entityKey);
		// Clearing first keeps counts left by an earlier import of the same split key from mixing
		// into this one.
		latch.clear();
		QueryAndImport.get().importData(rule, config, BATCH_SIZE, rows -> {
			List<Object> keys = new ArrayList<>(rows.size());
			rows.forEach(r -> keys.add(r.getKey()));
			String batchId = String.valueOf(IDService.get().genLongId());
			// Each batch is registered under a fresh id with its row count before it is sent.
			latch.countProduce(batchId, rows.size());
			List<AbstractRowGenerator> generators = new ArrayList<>(1);
			generators.add(new KeyRowGenerator(rule, config, keys));
			AsyncInitializeImport.get().send(batchId, generators, rule, entityKey, rows.size());
			// In async mode, progress counts rows sent, not rows applied.
			progress.add(rows.size());
		}, null);
		latch.endProduce();
		latch.await();
		latch.clear();
	}
}
