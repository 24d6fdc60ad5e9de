// Stand-in for the platform's ORM: parameterised SELECTs on an entity's table (property "id" = the key column).
package kd.bos.orm;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.DataCacheReader;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;

public class ORM {

    private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_.]*");

    public static ORM create() {
        return new ORM();
    }

    public long count(String algoKey, String entity, QFilter[] filters) {
        DynamicObjectType type = DataCacheReader.get().getDataEntityType(entity);
        List<Object> params = new ArrayList<>();
        String sql = "SELECT COUNT(*) FROM " + name(type.getAlias()) + where(type, filters, params);
        return DB.query(DBRoute.of(type.getDBRouteKey()), sql, params.toArray(),
                rs -> rs.next() ? rs.getLong(1) : 0L);
    }

    public DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectType type = DataCacheReader.get().getDataEntityType(entity);
        String pk = type.getPrimaryKey().getAlias();
        StringBuilder sql = new StringBuilder("SELECT ");
        if (selectFields == null || selectFields.trim().isEmpty() || "*".equals(selectFields.trim())) {
            sql.append('*');
        } else {
            String sep = "";
            for (String f : selectFields.split(",")) {
                f = f.trim();
                sql.append(sep).append("id".equalsIgnoreCase(f) ? name(pk) + " AS id" : name(f));
                sep = ", ";
            }
        }
        sql.append(" FROM ").append(name(type.getAlias()));
        List<Object> params = new ArrayList<>();
        sql.append(where(type, filters, params));
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            sql.append(" ORDER BY ").append(column(type, orderBy.trim()));
        }
        List<Row> rows = DB.query(DBRoute.of(type.getDBRouteKey()), sql.toString(), params.toArray(), rs -> {
            ResultSetMetaData md = rs.getMetaData();
            List<Row> list = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> values = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    values.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                list.add(new Row(values, pk));
            }
            return list;
        });
        return new DataSet(rows);
    }

    // " WHERE ..." for the filters, or "" when none.
    private static String where(DynamicObjectType type, QFilter[] filters, List<Object> params) {
        List<String> parts = new ArrayList<>();
        if (filters != null) {
            for (QFilter f : filters) {
                parts.add(condition(type, f, params));
            }
        }
        return parts.isEmpty() ? "" : " WHERE " + String.join(" AND ", parts);
    }

    // "=" or "in" (a collection or an array).
    private static String condition(DynamicObjectType type, QFilter f, List<Object> params) {
        String col = column(type, f.getProperty());
        if ("=".equals(f.getCP())) {
            params.add(f.getValue());
            return col + " = ?";
        }
        // This stub builds SQL only for "=" and "in" (an empty "in" list gives "1 = 0", so no rows
        // match). Any other compare, such as a greater-than or like filter that the platform's ORM
        // accepts, fails here with IllegalArgumentException.
        if (!"in".equalsIgnoreCase(f.getCP())) {
            throw new IllegalArgumentException("unsupported compare: " + f.getCP());
        }
        Object v = f.getValue();
        Collection<?> values = v instanceof Object[] ? Arrays.asList((Object[]) v) : (Collection<?>) v;
        if (values.isEmpty()) {
            return "1 = 0";
        }
        params.addAll(values);
        return col + " IN (" + String.join(", ", Collections.nCopies(values.size(), "?")) + ")";
    }

    private static String column(DynamicObjectType type, String property) {
        return "id".equalsIgnoreCase(property) ? name(type.getPrimaryKey().getAlias()) : name(property);
    }

    // Identifiers cannot be parameters, so only plain names are let into the SQL.
    private static String name(String s) {
        if (s == null || !NAME.matcher(s).matches()) {
            throw new IllegalArgumentException("bad name: " + s);
        }
        return s;
    }
}
