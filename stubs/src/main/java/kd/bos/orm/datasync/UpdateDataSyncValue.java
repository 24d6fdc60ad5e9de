// Stand-in for the platform's update sync value: a captured change that also carries the changed columns and rows.
package kd.bos.orm.datasync;

import java.util.List;

public class UpdateDataSyncValue extends DataSyncValue {

    private static final long serialVersionUID = 1L;

    private List<ColumnInfo> columnsLs;
    private List<Object[]> rows;

    public List<ColumnInfo> getColumnsLs() {
        return columnsLs;
    }

    public void setColumnsLs(List<ColumnInfo> columnsLs) {
        this.columnsLs = columnsLs;
    }

    public List<Object[]> getRows() {
        return rows;
    }

    public void setRows(List<Object[]> rows) {
        this.rows = rows;
    }
}
