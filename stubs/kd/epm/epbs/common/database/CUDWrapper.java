// Stand-in for the EPBS base module's CUDWrapper: inserts, updates and deletes rows of a data model table.
package kd.epm.epbs.common.database;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.FieldInfo;
import kd.bos.id.ID;
import kd.epm.epbs.common.util.D;

public class CUDWrapper {

    /** Most values one statement's conditions may carry. */
    public static final int conditionsMaxsize = 2000;

    protected CUDWrapper() {
    }

    public static CUDWrapper factory(AbsDataSource ds) {
        return new CUDWrapper();
    }

    /**
     * Inserts the rows (column to value; keys that are no column of the table are left out). A primary key field
     * of the model that a row leaves empty gets a new id. Returns the number of rows inserted.
     */
    public int create(AbsDataSource ds, String table, Collection<DynamicObject> fields, List<Map<String, Object>> rows) {
        if (rows == null || rows.isEmpty()) {
            return 0;
        }
        String t = DbMetaDataUtils.plainTable(table);
        Map<String, FieldInfo> columns = columns(ds, t);
        Map<String, String> keyFields = new LinkedHashMap<>();
        if (fields != null) {
            for (DynamicObject f : fields) {
                String name = D.s(f.get("field"));
                if (name != null && D.x(f.get("isprimary")) && columns.containsKey(name.toLowerCase(Locale.ROOT))) {
                    keyFields.put(name.toLowerCase(Locale.ROOT), D.s(f.get("datatype")));
                }
            }
        }
        Map<List<String>, List<Object[]>> batches = new LinkedHashMap<>();
        for (Map<String, Object> row : rows) {
            Map<String, Object> values = new LinkedHashMap<>();
            row.forEach((k, v) -> {
                if (k != null && columns.containsKey(k.toLowerCase(Locale.ROOT))) {
                    values.put(k.toLowerCase(Locale.ROOT), v);
                }
            });
            keyFields.forEach((k, type) -> {
                Object v = values.get(k);
                if (v == null || v.toString().trim().isEmpty() || "0".equals(v.toString())) {
                    values.put(k, "varchar".equalsIgnoreCase(type) ? ID.genStringId() : (Object) ID.genLongId());
                }
            });
            if (!values.isEmpty()) {
                batches.computeIfAbsent(new ArrayList<>(values.keySet()), c -> new ArrayList<>()).add(values.values().toArray());
            }
        }
        int count = 0;
        for (Map.Entry<List<String>, List<Object[]>> batch : batches.entrySet()) {
            String sql = "INSERT INTO " + t + " (" + String.join(",", batch.getKey()) + ") VALUES ("
                    + String.join(",", Collections.nCopies(batch.getKey().size(), "?")) + ")";
            for (int c : ds.executeBatch(sql, batch.getValue())) {
                count += Math.max(c, 0);
            }
        }
        return count;
    }

    /** Sets the values (column to value, or the map under "sets") on the rows matching the condition; returns the row count. */
    @SuppressWarnings("unchecked")
    public int update(AbsDataSource ds, String table, Collection<DynamicObject> fields, Map<String, Object> params, EpdmWhere where) {
        Map<String, Object> sets = params != null && params.get("sets") instanceof Map ? (Map<String, Object>) params.get("sets") : params;
        if (sets == null || sets.isEmpty()) {
            return 0;
        }
        String t = DbMetaDataUtils.plainTable(table);
        Map<String, FieldInfo> columns = columns(ds, t);
        List<String> assignments = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        sets.forEach((k, v) -> {
            if (k != null && columns.containsKey(k.toLowerCase(Locale.ROOT))) {
                assignments.add(k + " = ?");
                values.add(v);
            }
        });
        if (assignments.isEmpty()) {
            return 0;
        }
        EpdmWhere w = where == null ? new EpdmWhere(null) : where;
        Collections.addAll(values, w.getVars());
        return ds.update("UPDATE " + t + " SET " + String.join(", ", assignments) + w, values.toArray());
    }

    /** Deletes the rows matching the condition; returns their number. */
    public int delete(AbsDataSource ds, String table, EpdmWhere where) {
        EpdmWhere w = where == null ? new EpdmWhere(null) : where;
        return ds.update("DELETE FROM " + DbMetaDataUtils.plainTable(table) + w, w.getVars());
    }

    /** Runs the actions in order (C inserts rows, U updates, D deletes); returns the rows changed. */
    public int executeBatch(AbsDataSource ds, List<BatchEntity> batchs, String table) {
        int count = 0;
        if (batchs == null) {
            return count;
        }
        for (BatchEntity b : batchs) {
            String act = b.getAct() == null ? "" : b.getAct().trim().toUpperCase(Locale.ROOT);
            switch (act) {
                case "C":
                    count += create(ds, table, null, b.getRows());
                    break;
                case "U":
                    count += update(ds, table, null, b.getSets(), b.getWhere());
                    break;
                case "D":
                    count += delete(ds, table, b.getWhere());
                    break;
                default:
                    throw new EpbsDBException("unknown batch action: " + b.getAct());
            }
        }
        return count;
    }

    /** The table's system primary key column (see DbQueryUtils.getSysPrimary). */
    public String getSysPrimary(AbsDataSource ds, String table) {
        return DbQueryUtils.getSysPrimary(ds, table);
    }

    private static Map<String, FieldInfo> columns(AbsDataSource ds, String table) {
        Map<String, FieldInfo> map = new LinkedHashMap<>();
        for (FieldInfo f : DbMetaDataUtils.fieldInfoList(ds, table)) {
            map.put(f.getFieldName(), f);
        }
        if (map.isEmpty()) {
            throw new EpbsDBException("table " + table + " does not exist");
        }
        return map;
    }
}
