/*
 * Streams an entity's rows from the source as INSERT RowInfo batches. The select list is built
 * from the config's fields, each row is copied into a map keyed by field name, and each batch goes
 * to the consumer as soon as it is full.
 */
package kd.bos.dts.init;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dts.DtsUtils;
import kd.bos.dts.RowInfo;
import kd.bos.dts.syncconfig.SyncConfigInfo;
import kd.bos.orm.ORM;
import kd.bos.orm.datasync.DestinationTransRule;
import kd.bos.orm.datasync.OperationType;
import kd.bos.orm.query.QFilter;

/**
 * Reads an entity's configured fields and key from the source and hands them on in batches.
 */
public class QueryAndImport {

	private static final QueryAndImport INSTANCE = new QueryAndImport();

	public static QueryAndImport get() {
		return INSTANCE;
	}

	public void importData(DestinationTransRule rule, SyncConfigInfo configInfo, int batchSize, Consumer<List<RowInfo>> consumer, QFilter[] filters) {
		String entityNumber = configInfo.getEntitynumber();
		String pkField = DtsUtils.getEntityPKFiled(entityNumber).toLowerCase();
		String table = DtsUtils.getTableNameByEntityNumber(entityNumber);
		String fields = configInfo.getConfiggedEntityfields();
		String selectFields = "*";
		// Null, blank or "*" selects all fields. Otherwise the key comes first, and a repeated
		// field appears once.
		if (fields != null && !fields.trim().isEmpty() && !"*".equals(fields.trim())) {
			Set<String> select = new LinkedHashSet<>();
			select.add(pkField);
			for (String f : fields.split(",")) {
				if (!f.trim().isEmpty()) {
					select.add(f.trim().toLowerCase());
				}
			}
			selectFields = String.join(",", select);
		}
		String insertType = OperationType.INSERT.getName();
		List<RowInfo> batch = new ArrayList<>(batchSize);
		try (DataSet ds = ORM.create().queryDataSet(entityNumber, entityNumber, selectFields, filters, null)) {
			while (ds.hasNext()) {
				Row row = ds.next();
				Map<String, Object> data = new HashMap<>();
				for (String name : row.getFieldNames()) {
					data.put(name, row.get(name));
				}
				RowInfo r = new RowInfo();
				r.setType(insertType);
				r.setKey(row.get(pkField));
				r.setTable(table);
				r.setEntityNumber(entityNumber);
				r.setData(data);
				batch.add(r);
				// Example: 2500 rows at batch size 1000 give batches of 1000 and 1000, then a
				// final 500 after the data set closes. A fresh list follows each hand-off, so the
				// consumer may keep the one it got. A batch size of 0 gives one-row batches.
				if (batch.size() >= batchSize) {
					consumer.accept(batch);
					batch = new ArrayList<>(batchSize);
				}
			}
		}
		if (!batch.isEmpty()) {
			consumer.accept(batch);
		}
	}
}
