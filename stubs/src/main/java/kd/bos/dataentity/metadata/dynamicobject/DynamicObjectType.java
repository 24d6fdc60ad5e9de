// Stand-in for the platform's entity type: what the host table t_meta_entity says about one entity.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicObjectType {

    private final String name;
    private final String alias;
    private final ISimpleProperty primaryKey;
    private final LocaleString displayName;
    private final String appId;
    private final String mainEntity;

    /** Built by DataCacheReader from a t_meta_entity row. */
    public DynamicObjectType(String name, String alias, String pkColumn, int pkDbType, String displayName,
            String appId, String mainEntity) {
        this.name = name;
        this.alias = alias;
        this.primaryKey = new KeyProperty(pkColumn, pkDbType);
        this.displayName = new LocaleString(displayName);
        this.appId = appId;
        this.mainEntity = mainEntity == null || mainEntity.trim().isEmpty() ? name : mainEntity;
    }

    public String getName() {
        return name;
    }

    /** The entity's table. */
    public String getAlias() {
        return alias;
    }

    public ISimpleProperty getPrimaryKey() {
        return primaryKey;
    }

    /**
     * In this stub every entity gets the fixed route key "basedata", unlike the platform, where
     * the route key comes from each entity's own metadata.
     */
    public String getDBRouteKey() {
        return "basedata";
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public String getMainEntity() {
        return mainEntity;
    }

    // The key property: always named "id", stored in the key column.
    private static class KeyProperty implements ISimpleProperty {
        private final String column;
        private final int dbType;

        KeyProperty(String column, int dbType) {
            this.column = column;
            this.dbType = dbType;
        }

        public String getName() {
            return "id";
        }

        public String getAlias() {
            return column;
        }

        public int getDbType() {
            return dbType;
        }
    }
}
