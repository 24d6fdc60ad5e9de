// Stand-in for the platform's data set row: values by lower-case column name.
package kd.bos.algo;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class Row {

    private final Map<String, Object> values;
    private final String keyColumn;

    /** values keyed by lower-case column name; keyColumn answers get("id") when no "id" column was selected. */
    public Row(Map<String, Object> values, String keyColumn) {
        this.values = values;
        this.keyColumn = keyColumn == null ? null : keyColumn.toLowerCase();
    }

    public Object get(String name) {
        String key = name.toLowerCase();
        if (!values.containsKey(key) && "id".equals(key) && keyColumn != null) {
            key = keyColumn;
        }
        return values.get(key);
    }

    public Set<String> getFieldNames() {
        return Collections.unmodifiableSet(values.keySet());
    }
}
