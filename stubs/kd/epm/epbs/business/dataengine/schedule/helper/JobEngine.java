// Host-internal part of the EPBS data engine stand-in: runs one JSON job spec (inputs, transfers, outputs) in memory.
package kd.epm.epbs.business.dataengine.schedule.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.HostDatabase;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.dataengine.MDDRequest;
import kd.epm.epbs.business.dataengine.computing.funcs.map.BalanceMapFunction;
import kd.epm.epbs.business.dataengine.computing.funcs.map.CheckConvertMapFunction;
import kd.epm.epbs.business.dataengine.schedule.ScheduleUtils;
import kd.epm.epbs.business.relation.RdOlapStore;
import kd.epm.epbs.business.relation.model.RdQueryComInfo;
import kd.epm.epbs.common.constant.DimConstant;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.constant.epdm.EPMDBalanceConstant;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.util.ObjectSerialUtil;

/**
 * Spec: {"input":{"rowMeta":[{name,alias,type}],"sources":[{number,type,params}]},
 *        "transfers":[{number,parent,type,func,rowMeta,express}], "outputs":[{number,parent,type,rowMeta,params,route}]}.
 * Sources: DB/jdbc/DB_STREAM (params.sql or params.table+selects+condition, params.params, params.route), MDD (params.params.mddRequest),
 * MDD_STREAM (params.modelId, bizModelId, cfg). A transfer without parent reads the input (all sources); rows carry each field
 * under its alias and its name. Transfers: MAP (BALANCE, CHECK_BALANCE, CHECK_CONVERT, COLASMD, script, div, other = select),
 * FLATMAP (select), FILTER (PARTITION by hash of a field, or a SQL condition), REDUCE (SUM/SYSSUM/MAX/MIN/STRMAX/STRMIN/COUNT,
 * DYAGGR by each param's opt, R2C), JOIN (INNER/LEFT/RIGHT/FULL on express.on). Outputs: DATASET (handed back), MEM (kept for
 * later jobs of the task), BALANCE/TABLE (inserted into params.table on the output's route, system columns filled).
 */
public final class JobEngine {

    private static final AtomicLong SCRATCH = new AtomicLong();

    private final Map<String, Object> env;
    private final List<Map<String, Object>> memory = new ArrayList<>();
    private List<Map<String, Object>> result;

    JobEngine(Map<String, Object> env) {
        this.env = env == null ? new HashMap<>() : env;
    }

    List<Map<String, Object>> getResult() {
        return result;
    }

    void run(JSONObject spec) {
        Map<String, List<Map<String, Object>>> sets = new HashMap<>();
        JSONObject input = spec.getJSONObject("input");
        List<Map<String, Object>> all = new ArrayList<>();
        if (input != null) {
            List<Fld> meta = fields(input.getJSONArray("rowMeta"));
            JSONArray sources = input.getJSONArray("sources");
            for (int i = 0; sources != null && i < sources.size(); i++) {
                JSONObject source = sources.getJSONObject(i);
                List<Map<String, Object>> rows = readSource(source, meta);
                if (source.getString("number") != null) {
                    sets.put(source.getString("number"), rows);
                }
                all.addAll(rows);
            }
        }
        sets.put("", all);
        List<JSONObject> pending = new ArrayList<>();
        JSONArray transfers = spec.getJSONArray("transfers");
        for (int i = 0; transfers != null && i < transfers.size(); i++) {
            pending.add(transfers.getJSONObject(i));
        }
        while (!pending.isEmpty()) {
            boolean progressed = false;
            for (java.util.Iterator<JSONObject> it = pending.iterator(); it.hasNext(); ) {
                JSONObject t = it.next();
                List<String> parents = parents(t);
                if (parents.stream().allMatch(sets::containsKey)) {
                    sets.put(t.getString("number"), transfer(t, parents, sets));
                    it.remove();
                    progressed = true;
                }
            }
            if (!progressed) {
                throw new IllegalStateException("job spec: unknown parent of transfer " + pending.get(0).getString("number"));
            }
        }
        JSONArray outputs = spec.getJSONArray("outputs");
        for (int i = 0; outputs != null && i < outputs.size(); i++) {
            JSONObject o = outputs.getJSONObject(i);
            String parent = o.getString("parent");
            List<Map<String, Object>> rows = sets.get(parent == null ? "" : parent);
            if (rows == null) {
                throw new IllegalStateException("job spec: unknown parent of output " + o.getString("number"));
            }
            output(o, rows);
        }
    }

    // ---------- rows ----------

    static final class Fld {
        final String name;
        final String alias;
        final String type;

        Fld(String name, String alias, String type) {
            this.name = name;
            this.alias = alias == null || alias.isEmpty() ? name : alias;
            this.type = type;
        }
    }

    static List<Fld> fields(JSONArray meta) {
        List<Fld> list = new ArrayList<>();
        for (int i = 0; meta != null && i < meta.size(); i++) {
            JSONObject m = meta.getJSONObject(i);
            if (m != null && (m.getString("name") != null || m.getString("alias") != null)) {
                String name = m.getString("name") != null ? m.getString("name") : m.getString("alias");
                list.add(new Fld(name, m.getString("alias"), m.getString("type")));
            }
        }
        return list;
    }

    static Map<String, Object> newRow() {
        return new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    }

    static Object get(Map<String, Object> row, Fld f) {
        return row.containsKey(f.alias) ? row.get(f.alias) : row.get(f.name);
    }

    static void put(Map<String, Object> row, Fld f, Object v) {
        row.put(f.alias, v);
        if (!f.name.equalsIgnoreCase(f.alias) && !row.containsKey(f.name)) {
            row.put(f.name, v);
        }
    }

    static List<Map<String, Object>> project(List<Map<String, Object>> rows, List<Fld> meta) {
        List<Map<String, Object>> out = new ArrayList<>(rows.size());
        for (Map<String, Object> row : rows) {
            if (meta.isEmpty()) {
                Map<String, Object> copy = newRow();
                copy.putAll(row);
                out.add(copy);
                continue;
            }
            Map<String, Object> r = newRow();
            for (Fld f : meta) {
                put(r, f, ScheduleUtils.convert(get(row, f), f.type));
            }
            out.add(r);
        }
        return out;
    }

    // ---------- sources ----------

    private List<Map<String, Object>> readSource(JSONObject source, List<Fld> meta) {
        String type = source.getString("type") == null ? "DB" : source.getString("type").toUpperCase(Locale.ROOT);
        JSONObject params = source.getJSONObject("params") == null ? new JSONObject() : source.getJSONObject("params");
        List<Map<String, Object>> rows;
        if ("MDD".equals(type)) {
            rows = readMdd(params);
        } else if ("MDD_STREAM".equals(type)) {
            rows = readMddStream(params);
        } else {
            rows = readDb(params);
        }
        if (meta.isEmpty()) {
            return rows;
        }
        for (Map<String, Object> row : rows) {
            for (Fld f : meta) {
                put(row, f, ScheduleUtils.convert(get(row, f), f.type));
            }
        }
        return rows;
    }

    private List<Map<String, Object>> readDb(JSONObject params) {
        String sql = params.getString("sql");
        if (sql == null || sql.trim().isEmpty()) {
            String table = params.getString("table");
            if (table == null) {
                return new ArrayList<>();
            }
            String selects = params.getString("selects");
            String condition = params.getString("condition");
            sql = "select " + (selects == null || selects.trim().isEmpty() ? "*" : selects) + " from " + table
                    + (condition == null || condition.trim().isEmpty() ? "" : " where " + condition);
        }
        JSONArray ps = params.getJSONArray("params");
        Object[] values = new Object[ps == null ? 0 : ps.size()];
        for (int i = 0; i < values.length; i++) {
            Object p = ps.get(i);
            if (p instanceof JSONObject) {
                JSONObject jp = (JSONObject) p;
                values[i] = ScheduleUtils.convert(jp.get("value"), jp.getString("type"));
            } else {
                values[i] = p;
            }
        }
        return DB.query(new DBRoute(route(params.getString("route"))), sql, values, JobEngine::readRows);
    }

    static List<Map<String, Object>> readRows(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount();
        List<Map<String, Object>> rows = new ArrayList<>();
        while (rs.next()) {
            Map<String, Object> row = newRow();
            for (int i = 1; i <= n; i++) {
                row.put(md.getColumnLabel(i), rs.getObject(i));
            }
            rows.add(row);
        }
        return rows;
    }

    private List<Map<String, Object>> readMdd(JSONObject params) {
        JSONObject inner = params.getJSONObject("params");
        String ser = inner == null ? params.getString("mddRequest") : inner.getString("mddRequest");
        MDDRequest request = (MDDRequest) ObjectSerialUtil.deSerializedBytes(ser);
        RdQueryComInfo info = request.getQueryComInfo();
        List<Map<String, Object>> rows = RdOlapStore.query(info.getModelId(), info.getBizModelId(), info.getSelects(),
                info.getFilters(), request.getExcludeMembers());
        if (request.getPageSize() > 0 && request.getPage() > 0) {
            int from = Math.min(rows.size(), (request.getPage() - 1) * request.getPageSize());
            rows = new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + request.getPageSize())));
        }
        return rows;
    }

    private List<Map<String, Object>> readMddStream(JSONObject params) {
        JSONObject cfg = params.getJSONObject("cfg");
        List<String> selects = new ArrayList<>();
        Map<String, Collection<?>> filters = new HashMap<>();
        if (cfg != null) {
            if (cfg.getJSONArray("dims") != null) {
                selects.addAll(cfg.getJSONArray("dims").toJavaList(String.class));
            }
            if (cfg.getJSONArray("measures") != null) {
                selects.addAll(cfg.getJSONArray("measures").toJavaList(String.class));
            }
            JSONObject f = cfg.getJSONObject("filters");
            if (f != null) {
                f.forEach((k, v) -> filters.put(k, v instanceof Collection ? (Collection<?>) v : Collections.singletonList(v)));
            }
        }
        List<Map<String, Object>> rows = RdOlapStore.query(params.getLong("modelId"), params.getLong("bizModelId"),
                Collections.emptyList(), filters, null);
        for (Map<String, Object> row : rows) {
            if (!row.containsKey(DimConstant.MEASURE_KEY) && row.containsKey(RdOlapStore.MONEY)) {
                row.put(DimConstant.MEASURE_KEY, row.get(RdOlapStore.MONEY));
            }
        }
        return rows;
    }

    private static String route(String route) {
        return route == null || route.trim().isEmpty() ? EPDMConstant.getDBRoute().getRouteKey() : route;
    }

    // ---------- transfers ----------

    private static List<String> parents(JSONObject t) {
        List<String> list = new ArrayList<>();
        if ("JOIN".equalsIgnoreCase(t.getString("type"))) {
            JSONObject numbers = t.getJSONObject("express") == null ? null : t.getJSONObject("express").getJSONObject("numbers");
            if (numbers != null) {
                list.add(numbers.getString("left"));
                list.add(numbers.getString("right"));
                return list;
            }
        }
        Object p = t.get("parent");
        if (p instanceof Collection) {
            ((Collection<?>) p).forEach(e -> list.add(String.valueOf(e)));
        } else if (p != null && !p.toString().isEmpty()) {
            list.add(p.toString());
        }
        if (list.isEmpty()) {
            list.add("");
        }
        return list;
    }

    private List<Map<String, Object>> transfer(JSONObject t, List<String> parents, Map<String, List<Map<String, Object>>> sets) {
        String type = t.getString("type") == null ? "MAP" : t.getString("type").toUpperCase(Locale.ROOT);
        String func = t.getString("func") == null ? "" : t.getString("func").toUpperCase(Locale.ROOT);
        JSONObject express = t.getJSONObject("express") == null ? new JSONObject() : t.getJSONObject("express");
        List<Fld> meta = fields(t.getJSONArray("rowMeta"));
        List<Map<String, Object>> in = sets.get(parents.get(0));
        switch (type) {
            case "JOIN":
                return project(join(in, sets.get(parents.get(1)), func, express), meta);
            case "FILTER":
                return project("PARTITION".equals(func) ? partition(in, express) : filter(in, express), meta);
            case "REDUCE":
                return project("R2C".equals(func) ? r2c(in, express, meta) : reduce(in, func, express, meta), meta);
            case "MAP":
                return project(map(in, func, express), meta);
            default:
                return project(in, meta);
        }
    }

    private List<Map<String, Object>> map(List<Map<String, Object>> in, String func, JSONObject express) {
        switch (func) {
            case "BALANCE":
                return BalanceMapFunction.apply(in, env, memory, false);
            case "CHECK_BALANCE":
                return BalanceMapFunction.apply(in, env, memory, true);
            case "CHECK_CONVERT":
                return CheckConvertMapFunction.apply(in, env, memory);
            case "COLASMD":
                return script(in, Collections.singletonList(express));
            case "SCRIPT":
                return script(in, jsonList(express.getJSONArray("scripts")));
            case "DIV":
                return div(in, jsonList(express.getJSONArray("divs")));
            default:
                return in;
        }
    }

    private static List<JSONObject> jsonList(JSONArray a) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; a != null && i < a.size(); i++) {
            list.add(a.getJSONObject(i));
        }
        return list;
    }

    private static List<Map<String, Object>> div(List<Map<String, Object>> in, List<JSONObject> divs) {
        for (Map<String, Object> row : in) {
            for (JSONObject d : divs) {
                BigDecimal a = ScheduleUtils.toDecimal(row.get(d.getString("dividend")));
                BigDecimal b = ScheduleUtils.toDecimal(row.get(d.getString("divisor")));
                row.put(d.getString("alias"), a == null || b == null || b.signum() == 0 ? BigDecimal.ZERO
                        : a.divide(b, 10, RoundingMode.HALF_UP).stripTrailingZeros());
            }
        }
        return in;
    }

    /**
     * Evaluates each script for every row with SQL on a scratch table of the rows: its '?' take the params in order (ROWX = the
     * row's field, CONST = the value); name IF makes CASE WHEN express THEN next param ELSE the one after, UPPER/LOWER/LEN wrap it.
     */
    private static List<Map<String, Object>> script(List<Map<String, Object>> in, List<JSONObject> scripts) {
        if (in.isEmpty() || scripts.isEmpty()) {
            return in;
        }
        for (JSONObject s : scripts) {
            String expr = s.getString("express");
            String alias = s.getString("alias") != null ? s.getString("alias") : s.getString("name");
            if (expr == null || alias == null) {
                continue;
            }
            JSONArray params = s.getJSONArray("params");
            List<Object> binds = new ArrayList<>();
            StringBuilder sql = new StringBuilder();
            int used = 0;
            boolean quoted = false;
            for (char c : expr.toCharArray()) {
                if (c == '\'') {
                    quoted = !quoted;
                }
                if (c == '?' && !quoted && params != null && used < params.size()) {
                    sql.append(arg(params.getJSONObject(used++), binds));
                } else {
                    sql.append(c);
                }
            }
            String func = s.getString("name") == null ? "" : s.getString("name").trim().toUpperCase(Locale.ROOT);
            String full;
            if ("IF".equals(func)) {
                String then = params != null && used < params.size() ? arg(params.getJSONObject(used++), binds) : "NULL";
                String otherwise = params != null && used < params.size() ? arg(params.getJSONObject(used), binds) : "NULL";
                full = "CASE WHEN (" + sql + ") THEN " + then + " ELSE " + otherwise + " END";
            } else if ("UPPER".equals(func) || "LOWER".equals(func)) {
                full = func + "(" + sql + ")";
            } else if ("LEN".equals(func)) {
                full = "LENGTH(" + sql + ")";
            } else {
                full = sql.toString();
            }
            Map<Integer, Object> values = evaluate(in, full, null, binds.toArray());
            for (int i = 0; i < in.size(); i++) {
                in.get(i).put(alias, values.get(i));
            }
        }
        return in;
    }

    private static String arg(JSONObject p, List<Object> binds) {
        if ("CONST".equalsIgnoreCase(p.getString("ref"))) {
            binds.add(ScheduleUtils.convert(p.get("value"), p.getString("type")));
            return "?";
        }
        String field = p.getString("field") != null ? p.getString("field") : p.getString("value");
        return "\"" + field.replace("\"", "") + "\"";
    }

    private static List<Map<String, Object>> partition(List<Map<String, Object>> in, JSONObject express) {
        int partitions = express.getIntValue("partitions");
        if (partitions <= 1) {
            return in;
        }
        int index = express.getIntValue("index");
        JSONArray params = express.getJSONArray("params");
        String field = params == null || params.isEmpty() ? null : params.getJSONObject(0).getString("value");
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> row : in) {
            Object v = field == null ? null : row.get(field);
            if (Math.floorMod(Objects.hashCode(v == null ? null : v.toString()), partitions) == index) {
                out.add(row);
            }
        }
        return out;
    }

    /** Keeps the rows meeting a SQL condition ('?' bound to express.params values), evaluated on a scratch table. */
    private static List<Map<String, Object>> filter(List<Map<String, Object>> in, JSONObject express) {
        String condition = express.getString("condition");
        if (condition == null || condition.trim().isEmpty() || in.isEmpty()) {
            return in;
        }
        JSONArray ps = express.getJSONArray("params");
        Object[] values = new Object[ps == null ? 0 : ps.size()];
        for (int i = 0; i < values.length; i++) {
            Object p = ps.get(i);
            values[i] = p instanceof JSONObject ? ScheduleUtils.convert(((JSONObject) p).get("value"), ((JSONObject) p).getString("type")) : p;
        }
        Set<Integer> keep = selectRows(in, condition, values);
        List<Map<String, Object>> out = new ArrayList<>();
        for (int i = 0; i < in.size(); i++) {
            if (keep.contains(i)) {
                out.add(in.get(i));
            }
        }
        return out;
    }

    /** Host-internal: the rows meeting a SQL condition ('?' bound to values), evaluated on a scratch table. */
    public static List<Map<String, Object>> filterRows(List<Map<String, Object>> rows, String condition, Object[] values) {
        if (rows.isEmpty() || condition == null || condition.trim().isEmpty()) {
            return rows;
        }
        Set<Integer> keep = selectRows(rows, condition, values);
        List<Map<String, Object>> out = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            if (keep.contains(i)) {
                out.add(rows.get(i));
            }
        }
        return out;
    }

    private static Set<Integer> selectRows(List<Map<String, Object>> rows, String condition, Object[] values) {
        return evaluate(rows, "1", condition, values).keySet();
    }

    /** Row index -> value of the SQL expression for the rows meeting the condition (all when null), on a scratch table. */
    private static Map<Integer, Object> evaluate(List<Map<String, Object>> rows, String expression, String condition, Object[] values) {
        Map<String, Class<?>> columns = new LinkedHashMap<>();
        for (Map<String, Object> row : rows) {
            row.forEach((k, v) -> {
                if (v != null || !columns.containsKey(k)) {
                    columns.put(k, v == null ? columns.get(k) : v.getClass());
                }
            });
        }
        String table = "t_scratch_" + SCRATCH.incrementAndGet();
        List<String> names = new ArrayList<>(columns.keySet());
        StringBuilder ddl = new StringBuilder("create table ").append(table).append(" (\"__rid\" int");
        for (String name : names) {
            ddl.append(", \"").append(name.replace("\"", "")).append("\" ").append(sqlType(columns.get(name)));
        }
        ddl.append(')');
        Map<Integer, Object> result = new LinkedHashMap<>();
        String sql = "select \"__rid\", " + expression + " from " + table
                + (condition == null || condition.trim().isEmpty() ? "" : " where " + condition);
        try (Connection c = HostDatabase.connection("epbs_dataengine"); Statement st = c.createStatement()) {
            st.execute(ddl.toString());
            try {
                StringBuilder insert = new StringBuilder("insert into ").append(table).append(" values (?");
                names.forEach(n -> insert.append(",?"));
                try (PreparedStatement ins = c.prepareStatement(insert.append(')').toString())) {
                    for (int i = 0; i < rows.size(); i++) {
                        ins.setInt(1, i);
                        for (int j = 0; j < names.size(); j++) {
                            Object v = rows.get(i).get(names.get(j));
                            ins.setObject(j + 2, v instanceof Date && !(v instanceof java.sql.Timestamp)
                                    ? new java.sql.Timestamp(((Date) v).getTime()) : v);
                        }
                        ins.addBatch();
                    }
                    ins.executeBatch();
                }
                try (PreparedStatement q = c.prepareStatement(sql)) {
                    for (int i = 0; i < values.length; i++) {
                        q.setObject(i + 1, values[i]);
                    }
                    try (ResultSet rs = q.executeQuery()) {
                        while (rs.next()) {
                            Object v = rs.getObject(2);
                            if (v instanceof BigDecimal) {
                                BigDecimal d = ((BigDecimal) v).stripTrailingZeros();
                                v = d.scale() < 0 ? d.setScale(0) : d;
                            }
                            result.put(rs.getInt(1), v);
                        }
                    }
                }
            } finally {
                st.execute("drop table if exists " + table);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("cannot evaluate " + sql + ": " + e.getMessage(), e);
        }
        return result;
    }

    private static String sqlType(Class<?> c) {
        if (c == null || String.class.equals(c)) {
            return "varchar(4000)";
        }
        if (Number.class.isAssignableFrom(c)) {
            return "decimal(38,10)";
        }
        if (Date.class.isAssignableFrom(c)) {
            return "timestamp";
        }
        if (Boolean.class.equals(c)) {
            return "boolean";
        }
        return "varchar(4000)";
    }

    private static List<Map<String, Object>> join(List<Map<String, Object>> left, List<Map<String, Object>> right, String func,
                                                  JSONObject express) {
        JSONArray on = express.getJSONArray("on");
        List<String[]> keys = new ArrayList<>();
        for (int i = 0; on != null && i < on.size(); i++) {
            keys.add(new String[]{on.getJSONObject(i).getString("left"), on.getJSONObject(i).getString("right")});
        }
        boolean keepLeft = func.contains("LEFT") || func.contains("FULL");
        boolean keepRight = func.contains("RIGHT") || func.contains("FULL");
        List<Map<String, Object>> out = new ArrayList<>();
        Set<Map<String, Object>> matchedRight = Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        for (Map<String, Object> l : left) {
            boolean matched = false;
            for (Map<String, Object> r : right) {
                boolean eq = true;
                for (String[] k : keys) {
                    if (!Objects.equals(norm(l.get(k[0])), norm(r.get(k[1])))) {
                        eq = false;
                        break;
                    }
                }
                if (eq) {
                    matched = true;
                    matchedRight.add(r);
                    out.add(merge(l, r));
                }
            }
            if (!matched && keepLeft) {
                out.add(merge(l, null));
            }
        }
        if (keepRight) {
            right.stream().filter(r -> !matchedRight.contains(r)).forEach(r -> out.add(merge(null, r)));
        }
        return out;
    }

    private static Object norm(Object v) {
        return v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros() : v instanceof Number
                ? new BigDecimal(v.toString()).stripTrailingZeros() : v;
    }

    private static Map<String, Object> merge(Map<String, Object> l, Map<String, Object> r) {
        Map<String, Object> row = newRow();
        if (l != null) {
            row.putAll(l);
        }
        if (r != null) {
            r.forEach(row::putIfAbsent);
        }
        return row;
    }

    private static List<Map<String, Object>> reduce(List<Map<String, Object>> in, String func, JSONObject express, List<Fld> meta) {
        List<String> groupby = express.getJSONArray("groupby") == null ? new ArrayList<>()
                : express.getJSONArray("groupby").toJavaList(String.class);
        List<String[]> aggs = new ArrayList<>();
        JSONArray params = express.getJSONArray("params");
        for (int i = 0; params != null && i < params.size(); i++) {
            JSONObject p = params.getJSONObject(i);
            String out = p.getString("field") != null ? p.getString("field") : p.getString("value");
            String src = p.get("value") instanceof String && !"CONST".equalsIgnoreCase(p.getString("ref")) ? p.getString("value") : out;
            String op = p.getString("opt") != null ? p.getString("opt").toUpperCase(Locale.ROOT) : func;
            aggs.add(new String[]{out, src, op});
        }
        if (aggs.isEmpty()) {
            Set<String> g = new HashSet<>();
            groupby.forEach(x -> g.add(x.toLowerCase(Locale.ROOT)));
            for (Fld f : meta) {
                if (!g.contains(f.alias.toLowerCase(Locale.ROOT)) && !g.contains(f.name.toLowerCase(Locale.ROOT))) {
                    aggs.add(new String[]{f.alias, f.name, func});
                }
            }
        }
        Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
        Map<List<Object>, Map<String, Long>> counts = new HashMap<>();
        for (Map<String, Object> row : in) {
            List<Object> key = new ArrayList<>(groupby.size());
            groupby.forEach(gf -> key.add(norm(row.get(gf))));
            Map<String, Object> acc = groups.get(key);
            if (acc == null) {
                acc = newRow();
                for (String gf : groupby) {
                    acc.put(gf, row.get(gf));
                }
                groups.put(key, acc);
                counts.put(key, new HashMap<>());
            }
            for (String[] a : aggs) {
                Object v = row.containsKey(a[1]) ? row.get(a[1]) : row.get(a[0]);
                aggregate(acc, counts.get(key), a[0], a[2], v);
            }
        }
        return new ArrayList<>(groups.values());
    }

    private static void aggregate(Map<String, Object> acc, Map<String, Long> counts, String out, String op, Object v) {
        Object cur = acc.get(out);
        if (op.contains("COUNT") || op.contains("CNT")) {
            acc.put(out, (cur == null ? 0L : ((Number) cur).longValue()) + (v == null ? 0 : 1));
        } else if (op.contains("MAX") || op.contains("MIN")) {
            boolean max = op.contains("MAX");
            if (v == null) {
                acc.putIfAbsent(out, null);
                return;
            }
            boolean str = op.startsWith("STR") || !(v instanceof Number) && !(v instanceof Date);
            int cmp = cur == null ? 1 : str ? v.toString().compareTo(cur.toString()) * (max ? 1 : -1)
                    : compare(v, cur) * (max ? 1 : -1);
            if (cmp > 0) {
                acc.put(out, str && !(v instanceof String) ? v.toString() : v);
            }
        } else if (op.contains("AVG") || op.contains("AVERAGE")) {
            BigDecimal d = ScheduleUtils.toDecimal(v);
            long n = counts.getOrDefault(out, 0L);
            BigDecimal sum = ScheduleUtils.toDecimal(cur) == null ? BigDecimal.ZERO : ((BigDecimal) cur).multiply(BigDecimal.valueOf(n));
            if (d != null) {
                counts.put(out, n + 1);
                acc.put(out, sum.add(d).divide(BigDecimal.valueOf(n + 1), 10, RoundingMode.HALF_UP).stripTrailingZeros());
            }
        } else {
            BigDecimal d = ScheduleUtils.toDecimal(v);
            BigDecimal c = ScheduleUtils.toDecimal(cur);
            acc.put(out, d == null ? (c == null ? BigDecimal.ZERO : c) : c == null ? d : c.add(d));
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    /** Rows to columns: the value of each row's "Metric" member becomes a column holding the row's measure value. */
    private static List<Map<String, Object>> r2c(List<Map<String, Object>> in, JSONObject express, List<Fld> meta) {
        List<String> groupby = express.getJSONArray("groupby") == null ? new ArrayList<>()
                : express.getJSONArray("groupby").toJavaList(String.class);
        Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
        for (Map<String, Object> row : in) {
            List<Object> key = new ArrayList<>(groupby.size());
            groupby.forEach(gf -> key.add(row.get(gf)));
            Map<String, Object> acc = groups.computeIfAbsent(key, k -> {
                Map<String, Object> r = newRow();
                groupby.forEach(gf -> r.put(gf, row.get(gf)));
                return r;
            });
            Object metric = row.get("Metric");
            if (metric != null) {
                Object v = row.get(DimConstant.MEASURE_KEY);
                acc.put(metric.toString(), v);
            }
        }
        return new ArrayList<>(groups.values());
    }

    // ---------- outputs ----------

    private void output(JSONObject o, List<Map<String, Object>> rows) {
        String type = o.getString("type") == null ? "DATASET" : o.getString("type").toUpperCase(Locale.ROOT);
        List<Fld> meta = fields(o.getJSONArray("rowMeta"));
        switch (type) {
            case "DATASET":
                List<Map<String, Object>> data = result == null ? new ArrayList<>() : result;
                for (Map<String, Object> row : rows) {
                    Map<String, Object> r = new LinkedHashMap<>();
                    if (meta.isEmpty()) {
                        r.putAll(row);
                    } else {
                        for (Fld f : meta) {
                            r.put(f.name, ScheduleUtils.convert(get(row, f), f.type));
                        }
                    }
                    data.add(r);
                }
                result = data;
                return;
            case "MEM":
            case "CACHE":
                memory.addAll(rows);
                return;
            default:
                insert(o, meta.isEmpty() ? rows : project(rows, meta));
        }
    }

    private void insert(JSONObject o, List<Map<String, Object>> rows) {
        JSONObject params = o.getJSONObject("params") == null ? new JSONObject() : o.getJSONObject("params");
        String table = params.getString("table") != null ? params.getString("table") : o.getString("table");
        if (table == null && params.get("model") != null) {
            DynamicObject model = QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(), EpdmDatamodelEnum.table.s(),
                    new QFilter[]{new QFilter("id", "=", params.getLong("model"))});
            table = model == null ? null : model.getString(EpdmDatamodelEnum.table.s());
        }
        if (table == null) {
            table = "t_epm_balance";
        }
        String routeKey = o.getString("route") != null ? o.getString("route") : params.getString("route");
        if (routeKey == null && params.get("model") != null) {
            routeKey = EPDMConstant.getDBRoute(params.getLong("model")).getRouteKey();
        }
        DBRoute route = new DBRoute(route(routeKey));
        if (params.getBooleanValue("clear")) {
            DB.execute(route, "delete from " + table);
        }
        List<String> columns = DB.query(route, "select * from " + table + " where 1=0", rs -> {
            List<String> list = new ArrayList<>();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                list.add(rs.getMetaData().getColumnLabel(i));
            }
            return list;
        });
        if (rows.isEmpty()) {
            return;
        }
        List<String> used = new ArrayList<>();
        for (String c : columns) {
            if (rows.get(0).containsKey(c) || systemValue(c) != NONE || isOwnCurrency(c, rows.get(0))) {
                used.add(c);
            }
        }
        List<Object[]> values = new ArrayList<>(rows.size());
        for (Map<String, Object> row : rows) {
            Object[] v = new Object[used.size()];
            for (int i = 0; i < used.size(); i++) {
                String c = used.get(i);
                Object sys = systemValue(c);
                boolean fresh = "fid".equalsIgnoreCase(c);
                v[i] = !fresh && row.containsKey(c) && row.get(c) != null ? row.get(c) : sys == NONE ? null : sys;
                if (v[i] == null && isOwnCurrency(c, row)) {
                    v[i] = row.get("fcurrency");
                }
                if (v[i] instanceof Date && !(v[i] instanceof java.sql.Timestamp)) {
                    v[i] = new java.sql.Timestamp(((Date) v[i]).getTime());
                }
            }
            values.add(v);
        }
        String sql = "insert into " + table + " (" + String.join(",", used) + ") values ("
                + String.join(",", Collections.nCopies(used.size(), "?")) + ")";
        DB.executeBatch(route, sql, values);
    }

    private static final Object NONE = new Object();

    /** A balance row given no base currency (none in the row or the environment) is in its own currency (fcurrency). */
    private boolean isOwnCurrency(String column, Map<String, Object> row) {
        return "fbasecurrency".equalsIgnoreCase(column) && systemValue(column) == NONE && row.get("fcurrency") != null;
    }

    private Object systemValue(String column) {
        switch (column.toLowerCase(Locale.ROOT)) {
            case "fid":
                return ID.genLongId();
            case "fbatchno":
                return env.get("fbatchno") == null ? NONE : env.get("fbatchno").toString();
            case "fsourcetype":
                return EPMDBalanceConstant.SourceType.D.getCode();
            case "fsourcesystem":
                return AppTypeEnum.EPML.getAppNum();
            case "fcollecttime":
            case "fcreatetime":
            case "fmodifytime":
                return new java.sql.Timestamp(System.currentTimeMillis());
            case "fbasecurrency":
                Object bc = env.get("fbasecurrency");
                return bc == null || bc.toString().isEmpty() ? NONE : bc.toString();
            default:
                return NONE;
        }
    }
}
