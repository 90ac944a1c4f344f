// Stand-in helper of the ISC data flow engine (no platform counterpart): one run of a deployed table-to-table data flow on the stand-in host's databases.
package kd.isc.iscx.mservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.database.AbsDataSource;
import kd.epm.epbs.common.database.DbQueryUtils;
import kd.epm.epbs.common.database.ModelUtils;

final class IscDataFlowRun {

    private static final Pattern ASSIGN = Pattern.compile("tar\\.(\\w+)\\s*=\\s*(.+)");
    private static final Pattern VAR = Pattern.compile("<%(\\w+)%>");

    private final DynamicObject stream;
    private final JSONObject req;
    private final Map<String, Object> params = new LinkedHashMap<>();
    private List<Map<String, Object>> src = new ArrayList<>();
    private List<Map<String, Object>> tar;

    IscDataFlowRun(DynamicObject stream) {
        this.stream = stream;
        DynamicObject trigger = BusinessDataServiceHelper.loadSingle(stream.get("trigger"), IscResourceBuildService.TRIGGER);
        String text = trigger.getString("details_tag").trim();
        this.req = JSON.parseObject(text.substring(1, text.length() - 1), Feature.OrderedField);
        JSONObject defaults = req.getJSONObject("params_ref");
        if (defaults != null) {
            params.putAll(defaults);
        }
        params.putAll(JSON.parseObject(stream.getString("params_tag")));
    }

    /** Runs the flow's nodes in order; returns {rows read, rows loaded}. */
    int[] run() {
        int loaded = 0;
        JSONObject nodes = req.getJSONObject("DataWeaver.DataFlow").getJSONObject("nodes");
        for (Map.Entry<String, Object> e : nodes.entrySet()) {
            JSONObject node = (JSONObject) e.getValue();
            String kind = e.getKey();
            if (kind.startsWith("EventModel.") && node.containsKey("DataExtract.DataQuery")) {
                query(node.getJSONObject("DataExtract.DataQuery"));
            } else if ("DataMapping.FieldMapping".equals(kind)) {
                map(node.getJSONArray("mapping_entries"));
            } else if ("DataMapping.ScriptMapping".equals(kind)) {
                script(node.getString("script"));
            } else if ("DataLoad.TableAction".equals(kind)) {
                loaded += load(node);
            } else {
                throw new KDBizException(String.format("数据流节点“%s”不受支持。", kind));
            }
        }
        return new int[]{src.size(), loaded};
    }

    private AbsDataSource dataSource(String connector) {
        Object linkId = req.getJSONObject("connector_ref").get(connector);
        DynamicObject link = BusinessDataServiceHelper.loadSingle(Long.valueOf(String.valueOf(linkId)), "isc_database_link");
        if (link == null) {
            throw new KDBizException(String.format("连接器“%s”的数据链接不存在。", connector));
        }
        return DbQueryUtils.getDataSource(link, EPDMConstant.EPDM_ROUTE_KEY);
    }

    private static String table(String modelId, AbsDataSource ds) {
        DynamicObject model = BusinessDataServiceHelper.loadSingle(Long.valueOf(modelId), "epdm_dm");
        if (model == null) {
            throw new KDBizException(String.format("数据模型“%s”不存在。", modelId));
        }
        return ModelUtils.getTableFormModel(model, ds);
    }

    private void query(JSONObject q) {
        AbsDataSource ds = dataSource("src");
        List<String> fields = names(q.getJSONArray("query_fields"), "field_name");
        StringBuilder where = new StringBuilder();
        List<Object> args = new ArrayList<>();
        JSONArray filters = q.getJSONArray("filter_fields");
        for (int i = 0; filters != null && i < filters.size(); i++) {
            JSONObject f = filters.getJSONObject(i);
            if (where.length() > 0) {
                where.append(' ').append("or".equalsIgnoreCase(filters.getJSONObject(i - 1).getString("filter_link")) ? "OR" : "AND").append(' ');
            }
            where.append(nvl(f.getString("filter_left_bracket"))).append(f.getString("filter_column")).append(' ')
                    .append(operator(f.getString("filter_compare"))).append(' ');
            Object value = variable(f.get("filter_value_fixed"));
            if (value instanceof List) {
                List<?> values = (List<?>) value;
                where.append('(').append(String.join(",", java.util.Collections.nCopies(values.size(), "?"))).append(')');
                args.addAll(values);
            } else {
                where.append('?');
                args.add(value);
            }
            where.append(nvl(f.getString("filter_right_bracket")));
        }
        List<String> order = new ArrayList<>();
        JSONArray orders = q.getJSONArray("order_fields");
        for (int i = 0; orders != null && i < orders.size(); i++) {
            JSONObject o = orders.getJSONObject(i);
            order.add(o.getString("sort_field") + " " + nvl(o.getString("sort_mode")));
        }
        String sql = DbQueryUtils.buildSelectSQl(ds, table(q.getString("output"), ds), String.join(",", fields),
                where.toString(), null, String.join(",", order), 0, 1, null);
        src = new ArrayList<>();
        for (Map<String, Object> row : DbQueryUtils.select(ds, sql, args.toArray())) {
            Map<String, Object> r = new LinkedHashMap<>();
            int i = 0;
            for (Object v : row.values()) {
                r.put(fields.get(i++), v);
            }
            src.add(r);
        }
        tar = null;
    }

    private void map(JSONArray entries) {
        tar = new ArrayList<>(src.size());
        for (Map<String, Object> s : src) {
            Map<String, Object> t = new LinkedHashMap<>();
            for (int i = 0; i < entries.size(); i++) {
                JSONObject m = entries.getJSONObject(i);
                if (!nvl(m.getString("vc_number")).isEmpty()) {
                    throw new KDBizException(String.format("值转换规则“%s”不受支持。", m.getString("vc_number")));
                }
                String fixed = nvl(m.getString("fixed_value"));
                t.put(m.getString("tar_column"), fixed.isEmpty() ? s.get(m.getString("src_column")) : fixed(fixed));
            }
            tar.add(t);
        }
    }

    private void script(String script) {
        for (String statement : nvl(script).split("[;\\n]")) {
            if (statement.trim().isEmpty()) {
                continue;
            }
            Matcher m = ASSIGN.matcher(statement.trim());
            if (!m.matches()) {
                throw new KDBizException(String.format("脚本语句“%s”不受支持。", statement.trim()));
            }
            for (int i = 0; i < tar.size(); i++) {
                tar.get(i).put(m.group(1), expression(m.group(2).trim(), src.get(i)));
            }
        }
    }

    private int load(JSONObject node) {
        String action = nvl(node.getString("data_action"));
        if (!action.isEmpty() && !"_SAVE".equals(action)) {
            throw new KDBizException(String.format("数据加载动作“%s”不受支持。", action));
        }
        AbsDataSource ds = dataSource("tar");
        List<String> columns = names(node.getJSONArray("result_fields"), "field_name");
        List<Object[]> rows = new ArrayList<>();
        for (Map<String, Object> t : tar) {
            Object[] row = new Object[columns.size()];
            for (int i = 0; i < row.length; i++) {
                row[i] = t.get(columns.get(i));
            }
            rows.add(row);
        }
        if (rows.isEmpty()) {
            return 0;
        }
        String sql = "INSERT INTO " + table(node.getString("input"), ds) + " (" + String.join(",", columns) + ") VALUES ("
                + String.join(",", java.util.Collections.nCopies(columns.size(), "?")) + ")";
        return ds.executeBatch(sql, rows).length;
    }

    private Object fixed(String fixed) {
        if ("#{new_int_id()}".equals(fixed)) {
            return ID.genLongId();
        }
        if ("#{now}".equals(fixed)) {
            return new Date();
        }
        return fixed;
    }

    private Object expression(String expr, Map<String, Object> s) {
        if ("$stream.stream_id".equals(expr)) {
            return String.valueOf(stream.getPkValue());
        }
        if ("$stream.start_time".equals(expr)) {
            return stream.getDate("start_time");
        }
        if (expr.startsWith("src.")) {
            return s.get(expr.substring(4));
        }
        if (expr.length() > 1 && expr.startsWith("\"") && expr.endsWith("\"")) {
            return expr.substring(1, expr.length() - 1);
        }
        if (expr.matches("-?\\d+(\\.\\d+)?")) {
            return new java.math.BigDecimal(expr);
        }
        throw new KDBizException(String.format("脚本表达式“%s”不受支持。", expr));
    }

    /** A "<%name%>" value is the run's input parameter (a comma list for several values). */
    private Object variable(Object value) {
        if (value instanceof String) {
            Matcher m = VAR.matcher((String) value);
            if (m.matches()) {
                if (!params.containsKey(m.group(1))) {
                    throw new KDBizException(String.format("输入参数“%s”未赋值。", m.group(1)));
                }
                return params.get(m.group(1));
            }
        }
        return value;
    }

    private static String operator(String compare) {
        String c = nvl(compare).trim().toUpperCase(Locale.ROOT);
        switch (c) {
            case "=": case "EQ": return "=";
            case "<>": case "!=": case "NEQ": return "<>";
            case ">": case "GT": return ">";
            case ">=": case "GTE": return ">=";
            case "<": case "LE": return "<";
            case "<=": case "LTE": return "<=";
            case "IN": return "IN";
            case "NOT IN": case "NOT_IN": return "NOT IN";
            case "LIKE": case "CONTAINS": return "LIKE";
            default: throw new KDBizException(String.format("比较符“%s”不受支持。", compare));
        }
    }

    private static List<String> names(JSONArray fields, String key) {
        List<String> names = new ArrayList<>();
        for (int i = 0; fields != null && i < fields.size(); i++) {
            names.add(fields.getJSONObject(i).getString(key));
        }
        return names;
    }

    private static String nvl(String s) {
        return s == null ? "" : s;
    }
}
