// Stand-in for the platform's data-sync value: the captured change of one table, sent to the sync queues.
package kd.bos.orm.datasync;

import java.io.Serializable;
import java.util.List;

import kd.bos.id.IDService;

public class DataSyncValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private String entityNumber;
    private String tableName;
    private List<Object> tableOids;
    private long gid;

    public DataSyncValue() {
        this.gid = IDService.get().genLongId();
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public List<Object> getTableOids() {
        return tableOids;
    }

    public void setTableOids(List<Object> tableOids) {
        this.tableOids = tableOids;
    }

    public long getGid() {
        return gid;
    }

    public void setGid(long gid) {
        this.gid = gid;
    }
}
