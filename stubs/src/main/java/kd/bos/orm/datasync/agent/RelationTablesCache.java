// Stand-in for the platform's relation tables cache of the capture side: nothing in this project reads it, so its call does nothing.
package kd.bos.orm.datasync.agent;

public class RelationTablesCache {

    private static final RelationTablesCache instance = new RelationTablesCache();

    public static RelationTablesCache get() {
        return instance;
    }

    public void reloadRelationTables(String entity) {
    }
}
