package kd.bos.dts;

import java.io.Serializable;
import java.util.Map;

/**
 * One row on its way to a destination: operation type, key, table, entity and the row's column
 * values keyed by lower-case column name (null for a delete).
 */
public class RowInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String type;
	private Object key;
	private String table;
	private String entityNumber;
	private Map<String, Object> data;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Object getKey() {
		return key;
	}

	public void setKey(Object key) {
		this.key = key;
	}

	public String getTable() {
		return table;
	}

	public void setTable(String table) {
		this.table = table;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public Map<String, Object> getData() {
		return data;
	}

	public void setData(Map<String, Object> data) {
		this.data = data;
	}

	/**
	 * A copy of the row's own fields that shares the same data map.
	 */
	public RowInfo copyWithDataShared() {
		RowInfo r = new RowInfo();
		r.type = type;
		r.key = key;
		r.table = table;
		r.entityNumber = entityNumber;
		r.data = data;
		return r;
	}
}
