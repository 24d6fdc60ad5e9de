package kd.bos.dts.impl.fulltext.access;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dts.RowInfo;
import kd.bos.dts.impl.fulltext.Mapper;
import kd.bos.dts.impl.fulltext.access.highlevel.HighLevelAccess;

import org.elasticsearch.index.query.QueryBuilder;

/**
 * Access to one region's full-text engine.
 */
public interface ESAccess {

	static ESAccess get(String region) {
		return HighLevelAccess.get(region);
	}

	boolean deleteIndex(String indexName);

	/**
	 * Writes the mapped rows: inserts and updates are saved, the rest deleted.
	 */
	void applyRows(String index, List<RowInfo> rows, String type, Mapper mapper);

	List<Map<String, String>> query(String index, String type, String[] fields, int from, int size);

	List<Map<String, String>> query(String index, String type, String[] fields, QueryBuilder where, int from, int size);

	/**
	 * A page after the given _id; each row also carries its "_id".
	 */
	List<Map<String, String>> querySearchAfter(String index, String type, String[] fields, QueryBuilder where, Object after, int size);

	void querySearchScroll(String index, String type, String[] fields, QueryBuilder where, int batch, Consumer<List<Map<String, String>>> consumer);

	long deleteByQuery(String index, String type, QueryBuilder filterQb);

	/**
	 * True when the engine answers; throws otherwise.
	 */
	boolean check();

	String getAddressStr();

	long queryCount(String index, String type, String whereCondition);

	void setMaxWindow(String index, int maxwindow);
}
