// Stand-in for the EPBS business model query service: builds the SQL of a request on the model's table (a business model's
// cube table, or the named table) and runs it on H2; a union request runs its job spec and reads the DATASET output.
package kd.epm.epbs.business.mservice.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.LinkedHashSet;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.epm.epbs.business.dataengine.enums.schedule.JobTypeEnum;
import kd.epm.epbs.business.dataengine.schedule.ScheduleUtils;
import kd.epm.epbs.business.dataengine.schedule.bean.EPDMComputeRequest;
import kd.epm.epbs.business.dataengine.schedule.bean.EPDMComputeResponse;
import kd.epm.epbs.business.dataengine.schedule.helper.JobEngine;
import kd.epm.epbs.business.dataengine.schedule.helper.JobServiceHelper;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.BizDataModelResponse;
import kd.epm.epbs.business.mservice.BizResultDataSet;
import kd.epm.epbs.business.mservice.BizTableRequest;
import kd.epm.epbs.business.mservice.BizUnionJsonRequest;
import kd.epm.epbs.business.relation.RdOlapStore;

public class BizModelQueryServiceHelper {

    /** A business model's data, from its cube table. */
    public static BizDataModelResponse query(BizDataModelRequest request) {
        if (request instanceof BizTableRequest) {
            return query((BizTableRequest) request);
        }
        if (request instanceof BizUnionJsonRequest) {
            return queryUnion((BizUnionJsonRequest) request);
        }
        try {
            String table = RdOlapStore.table(request.getModelId(), request.getBizModelId());
            return run(RdOlapStore.route(), table, request);
        } catch (RuntimeException e) {
            return new BizDataModelResponse(500, e.getMessage());
        }
    }

    public static BizDataModelResponse query(BizTableRequest request) {
        try {
            return run(request.route(), request.getTable(), request);
        } catch (RuntimeException e) {
            return new BizDataModelResponse(500, e.getMessage());
        }
    }

    /** The same as query: the rows are read at once, so there is no session to keep. */
    public static BizDataModelResponse queryStream(BizTableRequest request) {
        return query(request);
    }

    /** Runs the union job spec and applies the request's having filters, ordering and paging to its DATASET rows. */
    public static BizDataModelResponse queryUnion(BizUnionJsonRequest request) {
        try {
            JSONObject spec = JSON.parseObject(request.getJson());
            JSONArray outputs = spec.getJSONArray("outputs");
            List<Field> fields = new ArrayList<>();
            for (int i = 0; outputs != null && i < outputs.size(); i++) {
                JSONObject o = outputs.getJSONObject(i);
                if (o.getString("type") == null || "DATASET".equalsIgnoreCase(o.getString("type"))) {
                    JSONArray meta = o.getJSONArray("rowMeta");
                    for (int j = 0; meta != null && j < meta.size(); j++) {
                        JSONObject m = meta.getJSONObject(j);
                        DataType t = ScheduleUtils.toDataType(m.getString("type"));
                        fields.add(new Field(m.getString("name"), m.getString("alias"), t == null ? DataType.StringType : t));
                    }
                    break;
                }
            }
            JobServiceHelper jobs = JobServiceHelper.get();
            EPDMComputeResponse created = jobs.create(new EPDMComputeRequest(request.getJson(), JobTypeEnum.SINGLE.name(), null, null));
            if (!created.isSuccess()) {
                return new BizDataModelResponse(created.getCode(), created.getMessage());
            }
            EPDMComputeResponse done = jobs.submit(created.getTaskId(), jobs.buildLinkTrees(Collections.singletonList(created.getJobNumber())),
                    jobs.getEnvParams(Collections.singletonMap(JobServiceHelper.FUNC_ENV, Collections.emptyMap())));
            if (!done.isSuccess()) {
                return new BizDataModelResponse(done.getCode(), done.getMessage());
            }
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> rows = done.getData() == null ? new ArrayList<>() : (List<Map<String, Object>>) done.getData();
            if (fields.isEmpty() && !rows.isEmpty()) {
                rows.get(0).keySet().forEach(k -> fields.add(new Field(k, DataType.StringType)));
            }
            if (!request.getHaving().isEmpty()) {
                String condition = request.getHaving().stream().map(q -> "(" + q + ")").collect(Collectors.joining(" and "));
                Set<String> columns = new LinkedHashSet<>();
                for (Field f : fields) {
                    columns.add(f.getName());
                    columns.add(f.getAlias());
                    rows.forEach(r -> r.putIfAbsent(f.getAlias(), r.get(f.getName())));
                }
                rows = JobEngine.filterRows(rows, quoteColumns(condition, columns), new Object[0]);
            }
            List<Object[]> values = new ArrayList<>(rows.size());
            for (Map<String, Object> row : rows) {
                Object[] v = new Object[fields.size()];
                for (int i = 0; i < v.length; i++) {
                    v[i] = row.get(fields.get(i).getName());
                }
                values.add(v);
            }
            return page(new RowMeta(fields.toArray(new Field[0])), values, request);
        } catch (RuntimeException e) {
            return new BizDataModelResponse(500, e.getMessage());
        }
    }

    /** Nothing is held open between calls. */
    public static void close(String session) {
        // rows are read at once; no session to release
    }

    private static BizDataModelResponse run(DBRoute route, String table, BizDataModelRequest request) {
        Set<String> columns = columns(route, table);
        List<BizDataModelRequest.SelectField> selects = request.getSelects();
        if (columns == null) {
            List<Field> fields = selects.stream().map(s -> new Field(s.getAlias(), DataType.StringType)).collect(Collectors.toList());
            return page(new RowMeta(fields.toArray(new Field[0])), new ArrayList<>(), request);
        }
        StringBuilder select = new StringBuilder();
        if (selects.isEmpty()) {
            for (String c : columns) {
                if (!request.isIgnoreId() || !("fid".equalsIgnoreCase(c) || "id".equalsIgnoreCase(c))) {
                    select.append(select.length() == 0 ? "" : ", ").append(quoteColumns(c, columns));
                }
            }
        } else {
            for (BizDataModelRequest.SelectField s : selects) {
                String expr = quoteColumns(s.getName(), columns);
                if (s.getFunc() != null && !s.getFunc().trim().isEmpty()) {
                    expr = s.getFunc().trim().toLowerCase(Locale.ROOT) + "(" + expr + ")";
                }
                select.append(select.length() == 0 ? "" : ", ").append(expr).append(" as \"")
                        .append(s.getAlias().replace("\"", "")).append('"');
            }
        }
        StringBuilder sql = new StringBuilder("select ").append(select).append(" from ").append(table);
        String where = request.getFilters().stream().filter(f -> f != null).map(f -> "(" + f + ")").collect(Collectors.joining(" and "));
        if (!where.isEmpty()) {
            sql.append(" where ").append(quoteColumns(where, columns));
        }
        if (request.getGroup() != null && !request.getGroup().trim().isEmpty()) {
            sql.append(" group by ").append(quoteColumns(request.getGroup(), columns));
        }
        String having = request.getHaving().stream().map(f -> "(" + f + ")").collect(Collectors.joining(" and "));
        if (!having.isEmpty()) {
            sql.append(" having ").append(quoteColumns(having, columns));
        }
        if (request.getOrderBy() != null && !request.getOrderBy().trim().isEmpty()) {
            sql.append(" order by ").append(quoteColumns(request.getOrderBy(), columns));
        }
        BizResultDataSet all = DB.query(route, sql.toString(), rs -> {
            int n = rs.getMetaData().getColumnCount();
            Field[] fields = new Field[n];
            for (int i = 0; i < n; i++) {
                fields[i] = new Field(rs.getMetaData().getColumnLabel(i + 1), DataType.ofSqlType(rs.getMetaData().getColumnType(i + 1)));
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[n];
                for (int i = 0; i < n; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
            return new BizResultDataSet(new RowMeta(fields), rows);
        });
        return page(all.getRowMeta(), all.getRows(), request);
    }

    private static BizDataModelResponse page(RowMeta meta, List<Object[]> rows, BizDataModelRequest request) {
        BizDataModelRequest.Pager pager = new BizDataModelRequest.Pager(request.getPager().getPageSize(), request.getPager().getCurrPage());
        pager.setTotal(rows.size());
        List<Object[]> out = rows;
        if (request.isCountOnly()) {
            out = new ArrayList<>();
        } else {
            int size = pager.getPageSize() <= 0 ? Integer.MAX_VALUE : pager.getPageSize();
            long from = (long) Math.max(0, pager.getCurrPage() - 1) * size;
            int start = (int) Math.min(rows.size(), from);
            int end = (int) Math.min(rows.size(), (long) start + size);
            if (request.getTop() > 0) {
                end = Math.min(end, start + request.getTop());
            }
            out = new ArrayList<>(rows.subList(start, end));
        }
        BizDataModelResponse response = new BizDataModelResponse(200, "OK");
        response.setPager(pager);
        response.setData(new BizResultDataSet(meta, out));
        return response;
    }

    /** Column names of the table in table order; null when the table does not exist. */
    static Set<String> columns(DBRoute route, String table) {
        if (table == null || !DB.exitsTable(route, table)) {
            return null;
        }
        return DB.query(route, "select * from " + table + " where 1=0", rs -> {
            Set<String> set = new LinkedHashSet<>();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                set.add(rs.getMetaData().getColumnLabel(i));
            }
            return set;
        });
    }

    /** Quotes the words of a SQL fragment that name columns (outside string literals, not function names). */
    static String quoteColumns(String sql, Collection<String> columns) {
        Map<String, Boolean> names = new LinkedHashMap<>();
        columns.forEach(c -> names.put(c.toLowerCase(Locale.ROOT), Boolean.TRUE));
        StringBuilder out = new StringBuilder();
        int i = 0;
        int n = sql.length();
        while (i < n) {
            char c = sql.charAt(i);
            if (c == '\'' || c == '"') {
                int j = sql.indexOf(c, i + 1);
                while (j > 0 && j + 1 < n && sql.charAt(j + 1) == c) {
                    j = sql.indexOf(c, j + 2);
                }
                j = j < 0 ? n - 1 : j;
                out.append(sql, i, j + 1);
                i = j + 1;
            } else if (Character.isLetter(c) || c == '_') {
                int j = i;
                while (j < n && (Character.isLetterOrDigit(sql.charAt(j)) || sql.charAt(j) == '_')) {
                    j++;
                }
                String word = sql.substring(i, j);
                int k = j;
                while (k < n && sql.charAt(k) == ' ') {
                    k++;
                }
                boolean func = k < n && sql.charAt(k) == '(';
                boolean qualified = i > 0 && sql.charAt(i - 1) == '.';
                if (!func && !qualified && names.containsKey(word.toLowerCase(Locale.ROOT))) {
                    out.append('"').append(word).append('"');
                } else {
                    out.append(word);
                }
                i = j;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }
}
