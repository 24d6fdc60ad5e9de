/*
 * Turns rows into full-text documents using the region's EsConfigMonitor metadata. preHandle keeps
 * only rows whose table and entity are mapped, and convert2Es copies the mapped columns under
 * their property names; getIndexName gives the data index a rule writes to.
 */
package kd.bos.dts.impl.fulltext.mapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dts.DtsUtils;
import kd.bos.dts.RowInfo;
import kd.bos.dts.impl.fulltext.Mapper;
import kd.bos.fulltext.common.util.CommonUtil;

/**
 * Maps rows to documents by the region's monitor index (EsConfigMonitor).
 */
public class ESFullTextMapper implements Mapper {

	public static final String DATA_TYPE = "t_data";

	private final String region;

	public ESFullTextMapper(String region) {
		this.region = region;
	}

	/**
	 * The data index of a mapping rule: the region's prefix and the rule name, e.g.
	 * "local_quicksearch_bd_material" for "bd_material#f1=a".
	 */
	public static String getIndexName(String region, String mappingRule) {
		// Takes the first name in the parsed rule's key set; an empty result makes next() throw.
		String ruleName = DtsUtils.parseMappingRule(mappingRule).keySet().iterator().next();
		return CommonUtil.getIndexNamePrefix(region) + "_" + ruleName.toLowerCase(Locale.ENGLISH);
	}

	@Override
	public List<RowInfo> preHandle(List<RowInfo> rows) {
		EsConfigMonitor monitor = EsConfigMonitor.get(region);
		List<RowInfo> mapped = new ArrayList<>(rows.size());
		for (RowInfo row : rows) {
			// Rows with no table, an unmonitored table or an entity without metadata for that
			// table are dropped, and the rest keep their order.
			if (row.getTable() != null && monitor.containsTable(row.getTable())) {
				Map<String, TableMeta> metas = monitor.getTableMetaMap(row.getTable());
				if (metas != null && metas.containsKey(row.getEntityNumber())) {
					mapped.add(row);
				}
			}
		}
		return mapped;
	}

	@Override
	public String getKeyId(RowInfo row) {
		return String.valueOf(row.getKey());
	}

	@Override
	public Map<String, Object> convert2Es(String table, RowInfo row) {
		Map<String, Object> doc = new HashMap<>();
		Map<String, Object> data = row.getData();
		// Rows without data, such as the delete rows built by FullTextOutput, map to an empty
		// document.
		if (data == null) {
			return doc;
		}
		TableMeta meta = EsConfigMonitor.get(region).getTableMeta(table, row.getEntityNumber());
		for (FieldMeta field : meta.getFields()) {
			// Data keys are lower-case column names, so a column missing from the row is left out
			// rather than written as null.
			if (data.containsKey(field.getFiledName())) {
				doc.put(field.getPropertyName(), data.get(field.getFiledName()));
			}
		}
		return doc;
	}
}
