package kd.bos.dts.impl.fulltext.mapping;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The mapped columns of one table for one entity.
 */
public class TableMeta {

	private final String tableName;
	private final boolean multiLang;
	private String entityName;
	private Map<String, FieldMeta> fields = new LinkedHashMap<>();

	public TableMeta(String tableName, boolean multiLang) {
		this.tableName = tableName;
		this.multiLang = multiLang;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	/**
	 * The field of a lower-case column name, or null.
	 */
	public FieldMeta getField(String filedName) {
		return fields.get(filedName);
	}

	public void addField(FieldMeta field) {
		fields.put(field.getFiledName(), field);
	}

	public Collection<FieldMeta> getFields() {
		return fields.values();
	}
}
