// Stand-in for the platform's search row: the key column (document id) and the document's columns.
package kd.bos.elasticsearch.request;

import java.util.List;

public class ESRow {

    private final ESColumn pk;
    private final List<ESColumn> columns;

    public ESRow(ESColumn pk, List<ESColumn> columns) {
        this.pk = pk;
        this.columns = columns;
    }

    public ESColumn getPk() {
        return pk;
    }

    public List<ESColumn> getColumns() {
        return columns;
    }
}
