// Stand-in for the platform's ORM helpers: the entity's ignore-case flag from t_meta_entity.
package kd.bos.orm.impl;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class ORMUtil {

    public static boolean isIgnoreCase(String entity, boolean defaultValue) {
        String flag = DB.query(DBRoute.basedata, "SELECT fignorecase FROM t_meta_entity WHERE fnumber = ?",
                new Object[] {entity}, rs -> rs.next() ? String.valueOf(rs.getString(1)) : null);
        return flag == null ? defaultValue : "1".equals(flag.trim());
    }
}
