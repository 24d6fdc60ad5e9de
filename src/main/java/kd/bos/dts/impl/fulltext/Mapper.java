package kd.bos.dts.impl.fulltext;

import java.util.List;
import java.util.Map;

import kd.bos.dts.RowInfo;

/**
 * Turns rows into full-text documents.
 */
public interface Mapper {

	/**
	 * Keeps the rows that are mapped.
	 */
	List<RowInfo> preHandle(List<RowInfo> rows);

	/**
	 * The document id of the row.
	 */
	String getKeyId(RowInfo row);

	/**
	 * The row's document fields, property name to value.
	 */
	Map<String, Object> convert2Es(String table, RowInfo row);
}
