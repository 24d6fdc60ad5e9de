// Stand-in for the platform's column info: a changed column's name and its index in the captured rows.
package kd.bos.orm.datasync;

import java.io.Serializable;

public class ColumnInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String filedName;
    private final int columnIndex;

    public ColumnInfo(String filedName, int columnIndex) {
        this.filedName = filedName;
        this.columnIndex = columnIndex;
    }

    public String getFiledName() {
        return filedName;
    }

    public int getColumnIndex() {
        return columnIndex;
    }
}
