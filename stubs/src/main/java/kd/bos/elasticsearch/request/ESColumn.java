// Stand-in for the platform's search column: a field name and value.
package kd.bos.elasticsearch.request;

public class ESColumn {

    private final String name;
    private final Object value;

    public ESColumn(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
