/*
 * Holds one batch's keys. When consumed, it reloads those rows from the source through
 * QueryAndImport, using an in-list filter on the entity's key and the key count as the batch size.
 */
package kd.bos.dts.init;

import java.util.List;
import java.util.function.Consumer;

import kd.bos.dts.DtsUtils;
import kd.bos.dts.RowInfo;
import kd.bos.dts.syncconfig.SyncConfigInfo;
import kd.bos.orm.datasync.DestinationTransRule;
import kd.bos.orm.query.QFilter;

/**
 * A batch given by its keys; its rows are read from the source when it is applied.
 */
public class KeyRowGenerator extends AbstractRowGenerator {

	private static final long serialVersionUID = 1L;

	private DestinationTransRule rule;
	private SyncConfigInfo config;
	private List<Object> keys;

	public KeyRowGenerator(DestinationTransRule rule, SyncConfigInfo config, List<Object> keys) {
		this.rule = rule;
		this.config = config;
		this.keys = keys;
	}

	@Override
	public void consumDatas(Consumer<List<RowInfo>> consumer) {
		QFilter[] filters = { new QFilter(DtsUtils.getEntityPKName(config.getEntitynumber()), "in", keys) };
		QueryAndImport.get().importData(rule, config, keys.size(), consumer, filters);
	}

	@Override
	public void clear() {
		// Empties the list that was given to the constructor, since the field holds that same list
		// object.
		keys.clear();
	}
}
