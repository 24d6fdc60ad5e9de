/*
 * Applies sync config changes for one rule to an Elasticsearch destination. Creating an entity
 * writes its field descriptions to the region's monitor index and makes the data index if it is
 * absent. Importing and updating pass through the inherited importData, and doTransmitData inserts
 * the resulting rows through the rule's outputter. Deleting removes the entity's monitor rows and
 * the data index. The NotifyCache refresh flag is removed after every monitor write and again at
 * the end of an init.
 */
package kd.bos.dts.init;

import java.io.IOException;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.admin.indices.create.CreateIndexRequest;
import org.elasticsearch.action.admin.indices.get.GetIndexRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.QueryBuilders;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dts.DtsUtils;
import kd.bos.dts.OutputFactory;
import kd.bos.dts.RowInfo;
import kd.bos.dts.exception.DtsErrorCode;
import kd.bos.dts.impl.NotifyCache;
import kd.bos.dts.impl.fulltext.access.ESAccess;
import kd.bos.dts.impl.fulltext.mapping.ESFullTextMapper;
import kd.bos.dts.syncconfig.SyncConfigCompareInfo;
import kd.bos.elasticsearch.api.ESStorage;
import kd.bos.elasticsearch.factory.ElasticSearchFactory;
import kd.bos.elasticsearch.request.ESColumn;
import kd.bos.elasticsearch.request.ESRow;
import kd.bos.exception.KDException;
import kd.bos.fulltext.common.util.CommonUtil;
import kd.bos.orm.datasync.DestinationTransRule;
import kd.bos.orm.datasync.OperationType;

/**
 * Applies config changes to the full-text destination: the entity's fields go to the region's
 * monitor index, which EsConfigMonitor reads, and its rows to the data index of the mapping rule.
 */
public class FullTextInitialize extends AbstractInitialize {

	/**
	 * Monitor rows are saved and deleted under this type name.
	 */
	private static final String MONITOR_TYPE = "t_monitor";

	/**
	 * This NotifyCache key is removed by writeMonitor and by notifyEndInit.
	 */
	private static final String NEED_REFRESH = "fulltext_metaconfig_needRefresh";

	public FullTextInitialize(DestinationTransRule rule) {
		super(rule);
	}

	@Override
	public boolean isSkip(SyncConfigCompareInfo compare) {
		String newFields = compare.getConfiggedNewEntityFileds();
		// An UPDATE whose new-field list is null or blank only dropped fields, so nothing is
		// written. INSERT and DELETE are never skipped here.
		return compare.getOperationStates() == OperationType.UPDATE && (newFields == null || newFields.trim().isEmpty());
	}

	@Override
	public void initCreateEntityMeta(SyncConfigCompareInfo compare) {
		writeMonitor(compare);
		// The data index name comes from the region and mapping rule alone, not from the entity.
		String index = ESFullTextMapper.getIndexName(rule.getRegion(), rule.getMappingrule());
		RestHighLevelClient client = ElasticSearchFactory.getEsClient(rule.getRegion());
		try {
			// The index is created only when missing, so a later config with the same region and
			// rule reuses it. An IOException from either call becomes a KDException naming the
			// index.
			if (!client.indices().exists(new GetIndexRequest().indices(index), RequestOptions.DEFAULT)) {
				client.indices().create(new CreateIndexRequest(index), RequestOptions.DEFAULT);
			}
		} catch (IOException e) {
			throw new KDException(e, DtsErrorCode.ioError, "create index " + index);
		}
	}

	@Override
	public void initImportEntityData(SyncConfigCompareInfo compare) {
		importData(compare);
	}

	/**
	 * The monitor gets the new fields; then every row is imported again with all of its fields.
	 */
	@Override
	public void updateEntity(SyncConfigCompareInfo compare) {
		writeMonitor(compare);
		importData(compare);
	}

	@Override
	public void deleteEntity(SyncConfigCompareInfo compare) {
		ESAccess access = ESAccess.get(rule.getRegion());
		// Monitor rows are matched by the exact entity number on the keyword subfield.
		access.deleteByQuery(getMonitorIndexName(), MONITOR_TYPE, QueryBuilders.termQuery("entityName.keyword", compare.getEntitynumber()));
		// The whole index of the region and rule is dropped, including rows of any other entity
		// written under the same region and mapping rule.
		access.deleteIndex(ESFullTextMapper.getIndexName(rule.getRegion(), rule.getMappingrule()));
	}

	/**
	 * Every EsConfigMonitor reloads once the flag is gone.
	 */
	@Override
	public void notifyEndInit(OperationType operationType, String entityNumber) {
		// Removes the flag whatever the operation type and entity.
		NotifyCache.get().remove(NEED_REFRESH);
	}

	@Override
	public void doTransmitData(List<RowInfo> rows) {
		OutputFactory.getOutputterIUD(rule).insertTrans(rows);
	}

	private String getMonitorIndexName() {
		return CommonUtil.getIndexNamePrefix(rule.getRegion()) + "_monitor";
	}

	/**
	 * One monitor row per configured field, the key field always included; the mapping rule may
	 * rename a field's property.
	 */
	private void writeMonitor(SyncConfigCompareInfo compare) {
		String entityNumber = compare.getEntitynumber();
		String table = DtsUtils.getTableNameByEntityNumber(entityNumber);
		// The key is lower-cased so that it matches the lower-cased field names below and is kept
		// only once.
		String pkField = DtsUtils.getEntityPKFiled(entityNumber).toLowerCase();
		Map<String, String> columns = getColumnTypes(table);
		String fields = compare.getConfiggedEntityfields();
		List<String> names = new ArrayList<>();
		names.add(pkField);
		// Null or "*" takes every column of the table. Otherwise each listed field is trimmed and
		// lower-cased. The key comes first either way.
		if (fields == null || "*".equals(fields.trim())) {
			names.addAll(columns.keySet());
		} else {
			for (String f : fields.split(",")) {
				names.add(f.trim().toLowerCase());
			}
		}
		// Only the first entry's rename map is used. An empty result makes next() throw
		// NoSuchElementException.
		Map<String, String> renames = DtsUtils.parseMappingRule(rule.getMappingrule()).values().iterator().next();
		List<ESRow> rows = new ArrayList<>();
		for (String name : new LinkedHashSet<>(names)) {
			// Example: key fid becomes id, and fname with a rename to title becomes title. Every
			// other field keeps its own name.
			String property = name.equals(pkField) ? "id" : renames.getOrDefault(name, name);
			List<ESColumn> cols = new ArrayList<>();
			cols.add(new ESColumn("fpropertyName", property));
			cols.add(new ESColumn("entityName", entityNumber));
			cols.add(new ESColumn("tableName", table));
			cols.add(new ESColumn("fieldName", name));
			cols.add(new ESColumn("flang", ""));
			// The type is null when the field is not a column of the table.
			cols.add(new ESColumn("fdataType", columns.get(name)));
			// The document id is entityNumber#field, so each field of an entity gets its own id.
			rows.add(new ESRow(new ESColumn("id", entityNumber + "#" + name), cols));
		}
		ESStorage.create(rule.getRegion()).save(getMonitorIndexName(), MONITOR_TYPE, rows);
		NotifyCache.get().remove(NEED_REFRESH);
	}

	/**
	 * The table's lower-case column names and their type names.
	 */
	private Map<String, String> getColumnTypes(String table) {
		// WHERE 1 = 0 returns no rows, only the column metadata.
		return DB.query(DBRoute.basedata, "SELECT * FROM " + table + " WHERE 1 = 0", new Object[0], rs -> {
			ResultSetMetaData md = rs.getMetaData();
			Map<String, String> types = new LinkedHashMap<>();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				types.put(md.getColumnLabel(i).toLowerCase(), md.getColumnTypeName(i).toLowerCase());
			}
			return types;
		});
	}
}
