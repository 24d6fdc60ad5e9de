// Stand-in for the platform's query filter: property, compare operator and value, and-ed with others.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String compare, Object value) {
        this.property = property;
        this.cp = compare;
        this.value = value;
    }

    public QFilter and(QFilter other) {
        ands.add(other);
        return this;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** Filters and-ed to this one (used by the ORM stand-in to build SQL). */
    public List<QFilter> getAnds() {
        return Collections.unmodifiableList(ands);
    }
}
