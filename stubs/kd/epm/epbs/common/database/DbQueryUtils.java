// Stand-in for the EPBS base module's DbQueryUtils: data sources of data links, and SQL queries on data sources.
package kd.epm.epbs.common.database;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.common.enums.DBTypeEnum;
import kd.epm.epbs.common.util.StringUtils;

public final class DbQueryUtils {

    private DbQueryUtils() {
    }

    /**
     * The data source of a data link (isc_database_link: number, database_type) running on the route.
     * Null without link or for a database type that is not supported.
     */
    public static AbsDataSource getDataSource(DynamicObject cfg, String routeKey) {
        if (cfg == null) {
            return null;
        }
        DBTypeEnum type = DBTypeEnum.getBy(cfg.getString("database_type"));
        if (type == null && StringUtils.isEmpty(cfg.getString("database_type"))) {
            type = DBTypeEnum.SELF;
        }
        if (type == null) {
            return null;
        }
        String number = cfg.getString("number");
        boolean own = type == DBTypeEnum.SELF || type == DBTypeEnum.CURRENTDB;
        return EpbsDataSourceFactory.newDataSource(type, own ? null : number, routeKey);
    }

    public static AbsDataSource getDataSource(String routeKey) {
        return EpbsDataSourceFactory.getDataSource(routeKey, true);
    }

    /** The ClickHouse FINAL modifier (merged rows of a ReplacingMergeTree), or a blank. */
    public static String getCKFinal(boolean isClickHouse) {
        return isClickHouse ? " FINAL " : " ";
    }

    /** Whether the table is a ClickHouse ReplacingMergeTree; tables of the stand-in's H2 databases have no engine. */
    public static boolean isReplacingMergeTree(AbsDataSource ds, String table) {
        return false;
    }

    public static String lowTable(String table) {
        return table == null ? null : table.toLowerCase(Locale.ROOT);
    }

    /** The table's system primary key: its (first) primary key column, else a _sys_primary / f_sys_primary column. */
    public static String getSysPrimary(AbsDataSource ds, String table) {
        List<String> keys = DbMetaDataUtils.primaryKeys(ds, table);
        if (!keys.isEmpty()) {
            return keys.get(0);
        }
        List<String> columns = DbMetaDataUtils.columnList(ds, table);
        for (String c : new String[]{"_sys_primary", "f_sys_primary"}) {
            if (columns.contains(c)) {
                return c;
            }
        }
        return null;
    }

    public static String getSysPrimary(String routeKey, String table) {
        return getSysPrimary(getDataSource(routeKey), table);
    }

    /** Rows of the query (column label to value, in select order). */
    public static List<Map<String, Object>> select(AbsDataSource ds, String sql, Object[] vars) {
        return select(ds, sql, vars, null);
    }

    /** Rows of the query, at most {@code maxRows} when given. */
    public static List<Map<String, Object>> select(AbsDataSource ds, String sql, Object[] vars, Integer maxRows) {
        return ds.query(sql, vars, rs -> toRows(rs, maxRows == null ? Integer.MAX_VALUE : maxRows));
    }

    public static int count(AbsDataSource ds, String sql, Object[] vars) {
        return ds.query(sql, vars, rs -> rs.next() ? rs.getInt(1) : 0);
    }

    /** 1 when the table has a row matching the condition (e.g. "WHERE a = 1"), else 0. */
    public static int isEmpty(AbsDataSource ds, String table, String where) {
        String sql = "SELECT 1 FROM " + DbMetaDataUtils.plainTable(table) + clause("WHERE", where) + " FETCH FIRST 1 ROWS ONLY";
        return ds.query(sql, null, rs -> rs.next() ? 1 : 0);
    }

    /**
     * SELECT fields FROM table [where] [group by] [order by], page {@code pageIndex} (from 1) of {@code pageSize}
     * rows when pageSize &gt; 0, then the suffix. Clauses may be given with or without their keyword.
     */
    public static String buildSelectSQl(AbsDataSource ds, String table, String fields, String where, String groupBy,
                                        String orderBy, int pageSize, int pageIndex, String suffix) {
        StringBuilder sql = new StringBuilder("SELECT ").append(StringUtils.isBlank(fields) ? "*" : fields)
                .append(" FROM ").append(DbMetaDataUtils.plainTable(table))
                .append(clause("WHERE", where)).append(clause("GROUP BY", groupBy)).append(clause("ORDER BY", orderBy));
        if (pageSize > 0) {
            sql.append(" OFFSET ").append((long) Math.max(pageIndex - 1, 0) * pageSize).append(" ROWS FETCH NEXT ")
                    .append(pageSize).append(" ROWS ONLY");
        }
        if (StringUtils.isNotBlank(suffix)) {
            sql.append(' ').append(suffix.trim());
        }
        return sql.toString();
    }

    /** SELECT countExpr FROM table [where] [group by]. */
    public static String buildCountSQl(AbsDataSource ds, String table, String countExpr, String where, String groupBy) {
        return "SELECT " + (StringUtils.isBlank(countExpr) ? "count(1)" : countExpr) + " FROM "
                + DbMetaDataUtils.plainTable(table) + clause("WHERE", where) + clause("GROUP BY", groupBy);
    }

    private static String clause(String keyword, String text) {
        if (StringUtils.isBlank(text)) {
            return "";
        }
        String t = text.trim();
        return t.toUpperCase(Locale.ROOT).startsWith(keyword) ? " " + t : " " + keyword + " " + t;
    }

    private static List<Map<String, Object>> toRows(ResultSet rs, int maxRows) throws java.sql.SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        int n = meta.getColumnCount();
        List<Map<String, Object>> rows = new ArrayList<>();
        while (rows.size() < maxRows && rs.next()) {
            Map<String, Object> row = new LinkedHashMap<>(n * 2);
            for (int i = 1; i <= n; i++) {
                Object v = rs.getObject(i);
                if (v instanceof java.sql.Clob) {
                    java.sql.Clob clob = (java.sql.Clob) v;
                    v = clob.getSubString(1, (int) clob.length());
                }
                row.put(meta.getColumnLabel(i), v);
            }
            rows.add(row);
        }
        return rows;
    }
}
