// Stand-in for the platform's relation tables cache: keeps each entity's main table, read from the entity metadata.
package kd.bos.orm.datasync.agent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.utils.DataCacheReader;

public class RelationTablesCache {

    private static final RelationTablesCache instance = new RelationTablesCache();

    private final Map<String, String> tables = new ConcurrentHashMap<>();

    public static RelationTablesCache get() {
        return instance;
    }

    public void reloadRelationTables(String entity) {
        tables.put(entity, DataCacheReader.get().getDataEntityType(entity).getAlias());
    }
}
