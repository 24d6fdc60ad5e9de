package kd.bos.dts.impl.fulltext.mapping;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * One mapped column: its lower-case column name, the property name it is written under, its data
 * type, its languages and whether it has a pinyin form.
 */
public class FieldMeta {

	private String propertyName;
	private String filedName;
	private String datatype;
	private boolean py;
	private Set<String> langs = new LinkedHashSet<>(2);

	public String getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	public String getFiledName() {
		return filedName;
	}

	public void setFiledName(String filedName) {
		this.filedName = filedName;
	}

	public void setDatatype(String datatype) {
		this.datatype = datatype;
	}

	public boolean isPy() {
		return py;
	}

	public void setPy(boolean py) {
		this.py = py;
	}

	public void addLangStr(String lang) {
		langs.add(lang);
	}
}
