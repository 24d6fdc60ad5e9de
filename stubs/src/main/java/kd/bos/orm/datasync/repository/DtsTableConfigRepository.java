// Stand-in for the platform's table config repository: reads an entity's appid from t_dts_tableconfig.
package kd.bos.orm.datasync.repository;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.util.StringUtils;

public class DtsTableConfigRepository {

    private static final DtsTableConfigRepository instance = new DtsTableConfigRepository();

    public static DtsTableConfigRepository get() {
        return instance;
    }

    /** The entity's appid; null when there is no row, no appid column or no value. */
    public String getAppidFromTableConfig(String entity) {
        if (!DB.hasColumn(DBRoute.basedata, "t_dts_tableconfig", "fappid")) {
            return null;
        }
        String appid = DB.query(DBRoute.basedata, "SELECT fappid FROM t_dts_tableconfig WHERE fentitynumber = ?",
                new Object[] {entity}, rs -> rs.next() ? rs.getString(1) : null);
        return StringUtils.isEmpty(appid) ? null : appid;
    }
}
