// Stand-in for the platform's sync config metadata service: fills t_dts_tableconfig from the entity metadata (t_meta_entity).
package kd.bos.orm.datasync.meta;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.util.Pair;
import kd.bos.util.StringUtils;

public class DtsConfigMetaService {

    public static final DtsConfigMetaService instance = new DtsConfigMetaService();

    private DtsConfigMetaService() {
    }

    /** Adds the entity's main table to t_dts_tableconfig when it has no row; true when a row was written. */
    public boolean ensureCollectDefaultTableInfos(String entity) {
        Boolean exists = DB.query(DBRoute.basedata, "SELECT 1 FROM t_dts_tableconfig WHERE fentitynumber = ?",
                new Object[] {entity}, rs -> rs.next());
        if (exists) {
            return false;
        }
        String table = metaValue("ftablename", entity);
        if (StringUtils.isEmpty(table)) {
            return false;
        }
        DB.execute(DBRoute.basedata, "INSERT INTO t_dts_tableconfig (fentitynumber, ftablename) VALUES (?, ?)",
                new Object[] {entity, table});
        return true;
    }

    /** Makes sure the entity's t_dts_tableconfig row has an appid; (true, appid) when it has one afterwards. */
    public Pair<Boolean, String> ensureCollectDefaultAppid(String entity) {
        Pair<Boolean, String> failed = new Pair<>(false, null);
        if (!DB.hasColumn(DBRoute.basedata, "t_dts_tableconfig", "fappid")) {
            return failed;
        }
        String[] row = DB.query(DBRoute.basedata, "SELECT fappid FROM t_dts_tableconfig WHERE fentitynumber = ?",
                new Object[] {entity}, rs -> rs.next() ? new String[] {rs.getString(1)} : null);
        if (row == null) {
            return failed;
        }
        if (!StringUtils.isEmpty(row[0])) {
            return new Pair<>(true, row[0]);
        }
        String appid = metaValue("fappid", entity);
        if (StringUtils.isEmpty(appid)) {
            return failed;
        }
        DB.execute(DBRoute.basedata, "UPDATE t_dts_tableconfig SET fappid = ? WHERE fentitynumber = ?"
                + " AND (fappid IS NULL OR fappid = '')", new Object[] {appid, entity});
        return new Pair<>(true, appid);
    }

    private static String metaValue(String column, String entity) {
        return DB.query(DBRoute.basedata, "SELECT " + column + " FROM t_meta_entity WHERE fnumber = ?",
                new Object[] {entity}, rs -> rs.next() ? rs.getString(1) : null);
    }
}
