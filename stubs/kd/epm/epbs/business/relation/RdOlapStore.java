// Host-internal (no vendor counterpart): the stand-in's cube storage of multidimensional models, one H2 fact table per model
// (t_olap_<modelId>, or t_olap_<modelId>_<bizModelId> for a business model saved on its own) on route "epm.olap":
// one varchar column per dimension, one column per measure (fmoney for plain models).
package kd.epm.epbs.business.relation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

public final class RdOlapStore {

    public static final String ROUTE = "epm.olap";

    public static final String MONEY = "fmoney";

    private RdOlapStore() {
    }

    public static DBRoute route() {
        return new DBRoute(ROUTE);
    }

    /** The fact table of a model's data: the business model's cube, else its own table when it has one, else the model's. */
    public static String table(Long modelId, Long bizModelId) {
        BizModelBean bizModel = bizModel(modelId, bizModelId);
        if (bizModel != null && bizModel.getCube() != null && !bizModel.getCube().trim().isEmpty()) {
            return bizModel.getCube().trim();
        }
        if (bizModelId != null && bizModelId != 0L) {
            String own = "t_olap_" + modelId + "_" + bizModelId;
            if (DB.exitsTable(route(), own) || bizModel != null && bizModel.isExtMultiModel()) {
                return own;
            }
        }
        return "t_olap_" + modelId;
    }

    public static BizModelBean bizModel(Long modelId, Long bizModelId) {
        if (modelId == null || bizModelId == null || bizModelId == 0L) {
            return null;
        }
        EpbsModelCache cache = EpbsModelCacheHelper.get(modelId);
        return cache == null ? null : cache.getBizModelById(bizModelId);
    }

    public static String quote(String column) {
        return "\"" + column.replace("\"", "") + "\"";
    }

    /** Writes cells; with merge a cell with the same members replaces the stored one. Returns the number written. */
    public static int save(String table, List<String> dims, List<String> measures, List<Object[]> rows, boolean merge) {
        List<String> columns = new ArrayList<>(dims);
        columns.addAll(measures);
        ensure(table, dims, measures, rows);
        if (merge && !dims.isEmpty()) {
            StringBuilder del = new StringBuilder("delete from ").append(table).append(" where ");
            for (int i = 0; i < dims.size(); i++) {
                del.append(i == 0 ? "" : " and ").append(quote(dims.get(i))).append(" = ?");
            }
            List<Object[]> keys = new ArrayList<>(rows.size());
            for (Object[] row : rows) {
                Object[] k = new Object[dims.size()];
                for (int i = 0; i < k.length; i++) {
                    k[i] = row[i] == null ? null : row[i].toString();
                }
                keys.add(k);
            }
            DB.executeBatch(route(), del.toString(), keys);
        }
        StringBuilder insert = new StringBuilder("insert into ").append(table).append(" (");
        for (int i = 0; i < columns.size(); i++) {
            insert.append(i == 0 ? "" : ",").append(quote(columns.get(i)));
        }
        insert.append(") values (").append(String.join(",", Collections.nCopies(columns.size(), "?"))).append(')');
        List<Object[]> values = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            Object[] v = row.clone();
            for (int i = 0; i < dims.size(); i++) {
                v[i] = v[i] == null ? null : v[i].toString();
            }
            values.add(v);
        }
        DB.executeBatch(route(), insert.toString(), values);
        return rows.size();
    }

    private static void ensure(String table, List<String> dims, List<String> measures, List<Object[]> rows) {
        Set<String> existing = columns(table);
        if (existing == null) {
            StringBuilder ddl = new StringBuilder("create table ").append(table).append(" (");
            for (int i = 0; i < dims.size(); i++) {
                ddl.append(i == 0 ? "" : ", ").append(quote(dims.get(i))).append(" varchar(255)");
            }
            for (int i = 0; i < measures.size(); i++) {
                ddl.append(dims.isEmpty() && i == 0 ? "" : ", ").append(quote(measures.get(i))).append(' ')
                        .append(type(rows, dims.size() + i));
            }
            DB.execute(route(), ddl.append(')').toString());
            return;
        }
        for (int i = 0; i < dims.size() + measures.size(); i++) {
            String c = i < dims.size() ? dims.get(i) : measures.get(i - dims.size());
            if (!existing.contains(c.toLowerCase(Locale.ROOT))) {
                DB.execute(route(), "alter table " + table + " add column " + quote(c) + " "
                        + (i < dims.size() ? "varchar(255)" : type(rows, i)));
            }
        }
    }

    private static String type(List<Object[]> rows, int index) {
        for (Object[] row : rows) {
            if (row[index] != null) {
                return row[index] instanceof Number ? "decimal(38,10)" : "varchar(4000)";
            }
        }
        return "decimal(38,10)";
    }

    /** Lower-case column names of the table, null when there is no such table. */
    public static Set<String> columns(String table) {
        if (!DB.exitsTable(route(), table)) {
            return null;
        }
        return DB.query(route(), "select * from " + table + " where 1=0", rs -> {
            Set<String> set = new TreeSet<>();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                set.add(rs.getMetaData().getColumnLabel(i).toLowerCase(Locale.ROOT));
            }
            return set;
        });
    }

    /** Cells of a model (all columns when selects is empty), keeping the include members and dropping the exclude members. */
    public static List<Map<String, Object>> query(Long modelId, Long bizModelId, Collection<String> selects,
                                                  Map<String, ? extends Collection<?>> include,
                                                  Map<String, ? extends Collection<?>> exclude) {
        String table = table(modelId, bizModelId);
        Set<String> columns = columns(table);
        if (columns == null) {
            return new ArrayList<>();
        }
        List<Object> params = new ArrayList<>();
        String where = where(columns, include, false, params) + where(columns, exclude, true, params);
        List<String> cols = new ArrayList<>();
        if (selects != null) {
            selects.stream().filter(s -> s != null && columns.contains(s.toLowerCase(Locale.ROOT))).forEach(cols::add);
        }
        String select = cols.isEmpty() ? "*" : String.join(",", cols.stream().map(RdOlapStore::quote).toArray(String[]::new));
        return DB.query(route(), "select " + select + " from " + table + " where 1=1" + where, params.toArray(), rs -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Map<String, Object> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                for (int i = 1; i <= n; i++) {
                    row.put(rs.getMetaData().getColumnLabel(i), rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        });
    }

    /** Deletes the cells matching the member filters; returns the count. */
    public static int delete(String table, Map<String, ? extends Collection<?>> include) {
        Set<String> columns = columns(table);
        if (columns == null) {
            return 0;
        }
        List<Object> params = new ArrayList<>();
        String where = where(columns, include, false, params);
        int before = count(table);
        DB.execute(route(), "delete from " + table + " where 1=1" + where, params.toArray());
        return before - count(table);
    }

    private static int count(String table) {
        return DB.query(route(), "select count(*) from " + table, rs -> rs.next() ? rs.getInt(1) : 0);
    }

    private static String where(Set<String> columns, Map<String, ? extends Collection<?>> filters, boolean not, List<Object> params) {
        StringBuilder sb = new StringBuilder();
        if (filters == null) {
            return "";
        }
        Map<String, Collection<?>> sorted = new LinkedHashMap<>(filters);
        for (Map.Entry<String, Collection<?>> e : sorted.entrySet()) {
            if (e.getValue() == null || e.getValue().isEmpty() || !columns.contains(e.getKey().toLowerCase(Locale.ROOT))) {
                continue;
            }
            sb.append(" and ").append(quote(e.getKey())).append(not ? " not in (" : " in (");
            int i = 0;
            for (Object v : e.getValue()) {
                sb.append(i++ == 0 ? "?" : ",?");
                params.add(v == null ? null : v.toString());
            }
            sb.append(')');
        }
        return sb.toString();
    }
}
