// Stand-in for the platform's metadata cache: reads entity types from t_meta_entity of the current account (no caching).
package kd.bos.dataentity.utils;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Types;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class DataCacheReader {

    private static final DataCacheReader INSTANCE = new DataCacheReader();

    private static final ErrorCode ENTITY_NOT_FOUND = new ErrorCode("bos.entityNotFound", "Entity {0} not found");

    public static DataCacheReader get() {
        return INSTANCE;
    }

    public DynamicObjectType getDataEntityType(String number) {
        String[] row = DB.query(DBRoute.basedata,
                "SELECT fname, ftablename, fpkcolumn, fappid, fmainentity FROM t_meta_entity WHERE fnumber = ?",
                new Object[] {number}, rs -> {
                    if (!rs.next()) {
                        return null;
                    }
                    String[] r = new String[5];
                    for (int i = 0; i < r.length; i++) {
                        r[i] = rs.getString(i + 1);
                    }
                    return r;
                });
        if (row == null) {
            throw new KDException(ENTITY_NOT_FOUND, number);
        }
        String table = row[1];
        String pk = row[2] == null || row[2].trim().isEmpty() ? "fid" : row[2].trim();
        return new DynamicObjectType(number, table, pk, columnType(table, pk), row[0], row[3], row[4]);
    }

    // java.sql.Types code of a column from the JDBC metadata of the account database.
    private static int columnType(String table, String column) {
        return DB.query(DBRoute.basedata, "SELECT 1", null, rs -> {
            DatabaseMetaData md = rs.getStatement().getConnection().getMetaData();
            // '_' is a pattern wildcard, so names are compared again here
            try (ResultSet cols = md.getColumns(null, null, table.toUpperCase(), null)) {
                while (cols.next()) {
                    if (table.equalsIgnoreCase(cols.getString("TABLE_NAME"))
                            && column.equalsIgnoreCase(cols.getString("COLUMN_NAME"))) {
                        return cols.getInt("DATA_TYPE");
                    }
                }
            }
            return Types.OTHER;
        });
    }
}
