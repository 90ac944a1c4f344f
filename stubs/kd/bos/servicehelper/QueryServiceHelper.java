// Stand-in for the Cosmic platform's QueryServiceHelper: queries on the host's store giving flat rows (selected paths or aliases as names).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.HostDataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.HostQuery;
import kd.bos.orm.HostStore;
import kd.bos.orm.query.QFilter;

public final class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return HostQuery.toCollection(entityName, HostQuery.run(entityName, selectFields, filters, orderBys, top));
    }

    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return query(entityName, selectFields, filters, orderBys, top);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, Object pk) {
        return HostStore.find(entityName, pk) != null;
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !HostStore.select(entityName, filters).isEmpty();
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : query(entityName, "id", filters, orderBys, top)) {
            Object pk = row.get("id");
            if (!pks.contains(pk)) {
                pks.add(pk);
            }
        }
        return pks;
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        HostQuery.Result result = HostQuery.run(entityName, selectFields, filters, orderBys, top);
        Field[] fields = new Field[result.names.size()];
        for (int i = 0; i < fields.length; i++) {
            // Each column's type comes from the first non-null value in that column. If the column
            // is empty or all null, the type is String. The platform takes column types from the
            // entity's field metadata instead.
            Class<?> type = String.class;
            for (Object[] row : result.rows) {
                if (row[i] != null) {
                    type = row[i].getClass();
                    break;
                }
            }
            fields[i] = new Field(result.names.get(i), DataType.of(type));
        }
        return HostDataSet.of(new RowMeta(fields), result.rows);
    }
}
