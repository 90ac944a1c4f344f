/*
 * Base class for reading and writing a data model's tables through the platform DB API on the
 * route given at construction. The entity-based methods build SQL through the nested EntitySql.
 * EntitySql maps property names to column names from entity metadata in select items, filters,
 * expressions and order clauses. query copies rows into a DynamicObjectCollection under the
 * requested names, queryDataSet adds paging, and count and delete build their own statements. The
 * SQL-based methods pass statements and parameters to DB, with the batch executeUpdate reordering
 * each row to fit set-before-where placeholders. Each statement goes through trace, which logs it
 * only when SQL printing is on.
 */
package kd.epm.epdm.common.service;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.epdm.common.util.DebugLogUtil;
import kd.epm.epdm.common.util.MetadataUtil;

/**
 * 数据模型表的读写：按表单（属性名按元数据换成字段名）或直接按 SQL，在模型所在的库上执行
 */
public abstract class EPDMDBCommonService {

    private static final Log log = LogFactory.getLog(EPDMDBCommonService.class);

    /**
     * The key property and the column it falls back to when the metadata has no alias for it.
     */
    private static final String PK_PROPERTY = "id";
    private static final String PK_COLUMN = "fid";

    /**
     * Route key fixed at construction. Every call uses it except the queryDataSet overload given a
     * non-null DBRoute.
     */
    private final String dbRoute;

    protected EPDMDBCommonService(String dbRoute) {
        this.dbRoute = dbRoute;
    }

    /**
     * 数据所在的路由
     */
    public String getDbRoute() {
        return dbRoute;
    }

    protected DBRoute route() {
        return DBRoute.of(dbRoute);
    }

    // ---------------------------------------------------------------- 按表单

    public DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null);
    }

    /**
     * 查询表单数据，返回的数据包以查询的属性名取值
     */
    public DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        // Names and columns line up by position, and "*" expands to every mapped property. A
        // throwaway type gets one Object property per distinct name, and result column i+1 is set
        // on names[i]. So "number, name as title" yields rows with number and title, and if two
        // items share a name, the later column wins.
        EntitySql entitySql = new EntitySql(entity, selectFields);
        String sql = entitySql.select(false) + entitySql.where(filters) + entitySql.orderBy(orderBy);
        DynamicObjectType type = new DynamicObjectType(entity);
        List<String> names = entitySql.names;
        names.stream().distinct().forEach(name -> type.registerSimpleProperty(new DynamicSimpleProperty(name, Object.class, null)));
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        trace(sql);
        // The handler fills rows in place, so the collection returned below is the same one the
        // handler built.
        DB.query(route(), sql, null, rs -> {
            while (rs.next()) {
                DynamicObject row = new DynamicObject(type);
                for (int i = 0; i < names.size(); i++) {
                    row.set(names.get(i), rs.getObject(i + 1));
                }
                rows.add(row);
            }
            return rows;
        });
        return rows;
    }

    public DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        return queryDataSet(algoKey, entity, selectFields, filters, orderBy, 0, top, false);
    }

    /**
     * 查询表单数据为数据集，字段名为查询的属性名；top（或 limit）小于等于 0 时不限行数
     */
    public DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy,
                                int start, int limit, boolean distinct) {
        EntitySql entitySql = new EntitySql(entity, selectFields);
        StringBuilder sql = new StringBuilder(entitySql.select(distinct)).append(entitySql.where(filters));
        String order = entitySql.orderBy(orderBy);
        // Paging applies when start is positive or limit is a real bound; a limit of 0, a negative
        // one or Integer.MAX_VALUE means no limit. For example, start 20 and limit 10 add " OFFSET
        // 20 ROWS FETCH NEXT 10 ROWS ONLY", while start 20 and limit 0 add only the OFFSET part.
        boolean page = start > 0 || limit > 0 && limit < Integer.MAX_VALUE;
        // A paged statement with no order given is ordered by its first selected column, so OFFSET
        // always follows an ORDER BY.
        if (page && order.isEmpty()) {
            order = " ORDER BY 1";
        }
        sql.append(order);
        if (page) {
            sql.append(" OFFSET ").append(Math.max(0, start)).append(" ROWS");
            if (limit > 0 && limit < Integer.MAX_VALUE) {
                sql.append(" FETCH NEXT ").append(limit).append(" ROWS ONLY");
            }
        }
        trace(sql.toString());
        return DB.queryDataSet(algoKey, route(), sql.toString(), null);
    }

    /**
     * 满足条件的记录数
     */
    public int count(String entity, QFilter[] filters) {
        // Selecting id is enough to resolve the table and rename filter properties. If no row
        // comes back, the count is 0.
        EntitySql entitySql = new EntitySql(entity, PK_PROPERTY);
        String sql = "SELECT COUNT(1) FROM " + entitySql.table + entitySql.where(filters);
        trace(sql);
        return DB.query(route(), sql, null, rs -> rs.next() ? rs.getInt(1) : 0);
    }

    /**
     * 删除满足条件的记录；没有条件时不删除
     */
    public void delete(String entity, QFilter[] filters) {
        EntitySql entitySql = new EntitySql(entity, PK_PROPERTY);
        String where = entitySql.where(filters);
        // Null filters, or filters that are all null, give an empty WHERE. Returning here keeps
        // such a call from issuing a DELETE without a condition.
        if (where.isEmpty()) {
            return;
        }
        String sql = "DELETE FROM " + entitySql.table + where;
        trace(sql);
        DB.execute(route(), sql, null);
    }

    // ---------------------------------------------------------------- 按 SQL

    public DataSet queryDataSet(String algoKey, String sql) {
        trace(sql);
        return DB.queryDataSet(algoKey, route(), sql);
    }

    public DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        trace(sql);
        return DB.queryDataSet(algoKey, route == null ? route() : route, sql, params);
    }

    public void executeInsert(String sql, List<Object[]> params) {
        trace(sql);
        DB.executeBatch(route(), sql, params);
    }

    /**
     * 批量插入；candidateKeys 为表的候选键（导入时已按候选键区分了新增与修改）
     */
    public void executeInsert(String table, String sql, List<Object[]> params, Set<String> candidateKeys) {
        executeInsert(sql, params);
    }

    /**
     * 执行一条更新：参数为 set 部分的值后接 where 部分的值
     */
    public void executeUpdate(String sql, String[] setFields, Object[] setParams, Object[] whereParams) {
        // Null arrays count as empty. Set values {a, b} and where values {id} therefore bind as
        // {a, b, id}.
        Object[] setValues = setParams == null ? new Object[0] : setParams;
        Object[] whereValues = whereParams == null ? new Object[0] : whereParams;
        Object[] params = Arrays.copyOf(setValues, setValues.length + whereValues.length);
        System.arraycopy(whereValues, 0, params, setValues.length, whereValues.length);
        trace(sql);
        DB.execute(route(), sql, params);
    }

    /**
     * 批量更新：每行参数按插入顺序排列，whereFields 为 where 字段在行参数中的位置（按 where 中的顺序）；
     * 执行时 set 部分取其余位置的值，where 部分取这些位置的值
     */
    public void executeUpdate(String sql, List<String> updateFields, List<Object[]> params, Map<Integer, String> whereFields) {
        // A null or empty list is a no-op. Each row keeps its non-where positions in order for the
        // set part and then appends the where positions in the iteration order of whereFields'
        // keys. So the map must iterate in the WHERE clause's order, as a TreeMap of ascending
        // positions does. For example, row {v0, v1, v2} with where position 0 binds as {v1, v2,
        // v0}. A position past the row's end binds null.
        if (params == null || params.isEmpty()) {
            return;
        }
        Set<Integer> whereIndexes = whereFields == null ? Collections.emptySet() : whereFields.keySet();
        List<Object[]> ordered = new ArrayList<>(params.size());
        for (Object[] row : params) {
            List<Object> values = new ArrayList<>(row.length);
            for (int i = 0; i < row.length; i++) {
                if (!whereIndexes.contains(i)) {
                    values.add(row[i]);
                }
            }
            for (Integer i : whereIndexes) {
                values.add(i < row.length ? row[i] : null);
            }
            ordered.add(values.toArray());
        }
        trace(sql);
        DB.executeBatch(route(), sql, ordered);
    }

    public void executeDelete(String sql, Object[] params) {
        trace(sql);
        DB.execute(route(), sql, params);
    }

    public boolean exitsTable(String table) {
        return DB.exitsTable(route(), table);
    }

    /**
     * 表的字段名
     */
    public List<String> getColumnNames(String table) {
        // WHERE 1 = 0 returns no rows but full result metadata, so the names come from the driver
        // without reading any data; table goes into the SQL as given.
        return DB.query(route(), "SELECT * FROM " + table + " WHERE 1 = 0", null, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            List<String> names = new ArrayList<>(md.getColumnCount());
            for (int i = 1; i <= md.getColumnCount(); i++) {
                names.add(md.getColumnName(i));
            }
            return names;
        });
    }

    /**
     * Each logged line names the concrete subclass and the route before the SQL, as in
     * "SomeService[r]: SELECT ...".
     */
    private void trace(String sql) {
        if (DebugLogUtil.isPrintSQL()) {
            log.info(String.format("%s[%s]: %s", getClass().getSimpleName(), dbRoute, sql));
        }
    }

    /**
     * 表单查询换成表上的 SQL：属性名按元数据换为字段名，没有字段名的属性按同名字段
     */
    private static final class EntitySql {

        private final String table;
        /**
         * Copied into a LinkedHashMap, so "*" expands in the metadata's iteration order; column
         * falls back to a case-insensitive scan of it.
         */
        private final Map<String, String> propertyToAlias;
        /**
         * Parallel lists: names[i] is the result name of select item i, and columns[i] is its
         * column or rewritten expression.
         */
        private final List<String> names = new ArrayList<>(16);
        private final List<String> columns = new ArrayList<>(16);

        /**
         * A null or blank select means "*". Items are split on commas, and "x as y" (with as in
         * any letter case) keeps y as the name and maps x. So "number AS code" gives the name code
         * over the column mapped for number.
         */
        private EntitySql(String entity, String selectFields) {
            this.table = MetadataUtil.getTableName(entity);
            this.propertyToAlias = new LinkedHashMap<>(MetadataUtil.getPropertyToAlias(entity));
            String fields = selectFields == null || selectFields.trim().isEmpty() ? "*" : selectFields;
            for (String field : fields.split(",")) {
                String name = field.trim();
                if (name.isEmpty()) {
                    continue;
                }
                if ("*".equals(name)) {
                    propertyToAlias.forEach((property, alias) -> {
                        names.add(property);
                        columns.add(alias);
                    });
                    continue;
                }
                String[] parts = name.split("(?i)\\s+as\\s+", 2);
                names.add(parts.length > 1 ? parts[1].trim() : name);
                columns.add(column(parts[0].trim()));
            }
        }

        /**
         * Text with characters other than word characters and dots is rewritten as an expression.
         * Otherwise lookup tries an exact property match, then a case-insensitive one, then maps
         * id to fid, and finally keeps the text. So "ID" with no alias entry becomes fid, and
         * "Number" finds the alias of number.
         */
        private String column(String property) {
            if (!property.matches("[\\w.]+")) {
                return expression(property);
            }
            String alias = propertyToAlias.get(property);
            if (alias == null) {
                alias = propertyToAlias.entrySet().stream().filter(e -> e.getKey().equalsIgnoreCase(property))
                        .map(Map.Entry::getValue).findFirst().orElse(null);
            }
            if (alias == null && PK_PROPERTY.equalsIgnoreCase(property)) {
                return PK_COLUMN;
            }
            return alias == null ? property : alias;
        }

        /**
         * 表达式（如 to_char(bookeddaterow,'yyyy-MM-dd')）中的属性名换为字段名，引号内的文本不变
         */
        private String expression(String text) {
            StringBuilder out = new StringBuilder(text.length());
            String[] parts = text.split("'", -1);
            for (int i = 0; i < parts.length; i++) {
                if (i > 0) {
                    out.append('\'');
                }
                if (i % 2 == 1) {
                    out.append(parts[i]);
                    continue;
                }
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("[A-Za-z_][\\w.]*").matcher(parts[i]);
                StringBuffer sb = new StringBuffer();
                while (m.find()) {
                    String token = m.group();
                    boolean known = propertyToAlias.keySet().stream().anyMatch(k -> k.equalsIgnoreCase(token));
                    m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(known ? column(token) : token));
                }
                m.appendTail(sb);
                out.append(sb);
            }
            return out.toString();
        }

        private String select(boolean distinct) {
            StringJoiner joiner = new StringJoiner(", ");
            for (int i = 0; i < names.size(); i++) {
                String column = columns.get(i);
                // An item whose column equals its name is emitted bare; any other is written as
                // "column AS name", so result columns always carry the requested names.
                joiner.add(column.equals(names.get(i)) ? column : column + " AS " + names.get(i));
            }
            return "SELECT " + (distinct ? "DISTINCT " : "") + joiner + " FROM " + table;
        }

        /**
         * Each filter is renamed on a copy, so the caller's QFilter keeps its property names, and
         * the nested filters returned by getNests are renamed too. Conditions are parenthesised
         * and joined with AND. Null entries are skipped, and a null or all-null array gives an
         * empty string.
         */
        private String where(QFilter[] filters) {
            if (filters == null) {
                return "";
            }
            List<String> conditions = new ArrayList<>(filters.length);
            for (QFilter filter : filters) {
                if (filter == null) {
                    continue;
                }
                QFilter copy = filter.copy();
                rename(copy);
                for (QFilter.QFilterNest nest : copy.getNests(true)) {
                    rename(nest.getFilter());
                }
                conditions.add("(" + copy + ")");
            }
            return conditions.isEmpty() ? "" : " WHERE " + String.join(" AND ", conditions);
        }

        private void rename(QFilter filter) {
            String property = filter.getProperty();
            if (property != null && !property.isEmpty()) {
                filter.__setProperty(column(property));
            }
        }

        /**
         * The first word of each comma-separated item goes through column, and the rest, such as
         * desc, is kept. So "number desc, id" becomes " ORDER BY " plus the column of number, then
         * "desc, fid" when id has no alias.
         */
        private String orderBy(String orderBy) {
            if (orderBy == null || orderBy.trim().isEmpty()) {
                return "";
            }
            return " ORDER BY " + Arrays.stream(orderBy.split(",")).map(String::trim).filter(s -> !s.isEmpty()).map(s -> {
                String[] parts = s.split("\\s+", 2);
                return column(parts[0]) + (parts.length > 1 ? " " + parts[1] : "");
            }).collect(Collectors.joining(", "));
        }
    }
}
