package kd.bos.dts.impl.fulltext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.utils.DataCacheReader;
import kd.bos.dts.Output;
import kd.bos.dts.OutputIUD;
import kd.bos.dts.RowInfo;
import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.dts.impl.fulltext.access.ESAccess;
import kd.bos.dts.impl.fulltext.mapping.ESFullTextMapper;
import kd.bos.dts.retry.Retry;
import kd.bos.orm.datasync.ColumnInfo;
import kd.bos.orm.datasync.DataSyncValue;
import kd.bos.orm.datasync.DestinationTransRule;
import kd.bos.orm.datasync.OperationType;
import kd.bos.orm.datasync.UpdateDataSyncValue;

/**
 * Writes changes to the full-text destination of one rule.
 */
public class FullTextOutput implements Output, OutputIUD {

	private final DestinationTransRule rule;
	private final Mapper mapper;

	public FullTextOutput(DestinationTransRule rule) {
		this.rule = rule;
		this.mapper = new ESFullTextMapper(rule.getRegion());
	}

	@Override
	public String getMainEntity(String entityNumber) {
		return DataCacheReader.get().getDataEntityType(entityNumber).getMainEntity();
	}

	/**
	 * Writes the value's rows; for a delete, its keys. A failed write is kept for a retry.
	 */
	@Override
	public void trans(String type, DataSyncValue value) {
		List<Object> keys = value.getTableOids();
		if (keys == null || keys.isEmpty()) {
			return;
		}
		try {
			if (!isDelete(type) && !(value instanceof UpdateDataSyncValue)) {
				// only keys were captured: read the rows from the source
				Retry.get().retry(rule, value.getEntityNumber(), keys);
			} else {
				apply(toRows(type, value));
			}
		} catch (Exception e) {
			ExceptionLogger.log(FullTextOutput.class, "fulltext trans error: " + value.getEntityNumber(), e);
			Retry.get().failedForRetryIds(rule, value.getEntityNumber(), keys);
		}
	}

	/**
	 * Re-syncs the value's keys from the source, unless the init deleted the entity's config.
	 */
	@Override
	public void reTrans(String type, DataSyncValue value, String initOperationType, String changeFields) {
		List<Object> keys = value.getTableOids();
		if (OperationType.DELETE.getName().equals(initOperationType) || keys == null || keys.isEmpty()) {
			return;
		}
		try {
			Retry.get().retry(rule, value.getEntityNumber(), keys);
		} catch (Exception e) {
			ExceptionLogger.log(FullTextOutput.class, "fulltext reTrans error: " + value.getEntityNumber(), e);
			Retry.get().failedForRetryIds(rule, value.getEntityNumber(), keys);
		}
	}

	@Override
	public void insertTrans(List<RowInfo> rows) {
		apply(rows);
	}

	@Override
	public void deleteTrans(List<RowInfo> rows) {
		apply(rows);
	}

	private void apply(List<RowInfo> rows) {
		if (rows == null || rows.isEmpty()) {
			return;
		}
		// the access appends a copy per further entity of the table, so it gets its own list
		ESAccess.get(rule.getRegion()).applyRows(ESFullTextMapper.getIndexName(rule.getRegion(), rule.getMappingrule()),
				new ArrayList<>(rows), ESFullTextMapper.DATA_TYPE, mapper);
	}

	private static boolean isDelete(String type) {
		return !OperationType.INSERT.getName().equalsIgnoreCase(type) && !OperationType.UPDATE.getName().equalsIgnoreCase(type);
	}

	/**
	 * The rows of an insert or update value (keys and rows are index-aligned), else delete rows of
	 * its keys.
	 */
	private List<RowInfo> toRows(String type, DataSyncValue value) {
		String table = value.getTableName() == null ? null : value.getTableName().toLowerCase(Locale.ENGLISH);
		boolean delete = isDelete(type);
		List<Object> keys = value.getTableOids();
		List<Object[]> values = !delete && value instanceof UpdateDataSyncValue ? ((UpdateDataSyncValue) value).getRows() : null;
		List<RowInfo> rows = new ArrayList<>(keys.size());
		for (int i = 0; i < keys.size(); i++) {
			RowInfo row = new RowInfo();
			row.setType(delete ? OperationType.DELETE.getName() : type);
			row.setKey(keys.get(i));
			row.setTable(table);
			row.setEntityNumber(value.getEntityNumber());
			if (values != null && i < values.size()) {
				Map<String, Object> data = new HashMap<>();
				for (ColumnInfo column : ((UpdateDataSyncValue) value).getColumnsLs()) {
					data.put(column.getFiledName().toLowerCase(Locale.ENGLISH), values.get(i)[column.getColumnIndex()]);
				}
				row.setData(data);
			}
			rows.add(row);
		}
		return rows;
	}
}
