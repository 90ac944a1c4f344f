// Stand-in for the CM calculation node's adjustment-entry service (fi/bcm_calcnode AdjustMsService): adjustment entries (bcm_adjustentry) pushed from a mapping table of the host's H2, their back-out, the entry fields and the process members of a CM model.
package kd.fi.bcm_calcnode.mservice;

import java.math.BigDecimal;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AdjustMsService {
    static final String ENTITY = "bcm_adjustentry";
    static final String PROCESS_ENTITY = "bcm_processmembertree";
    private static final String HEAD = "分录头";
    private static final String ROW = "分录行";
    /** The adjustment entry's own fields: fieldkey, label (head/row), name, data type. The mapping table holds each as f<fieldkey>_t. */
    private static final String[][] FIELDS = {
            {"fnumber", HEAD, "分录编号", "varchar"},
            {"felimid", HEAD, "抵销ID", "long"},
            {"belongorg", HEAD, "归属组织", "varchar"},
            {"description", HEAD, "说明", "varchar"},
            {"debit", ROW, "借方金额", "decimal"},
            {"credit", ROW, "贷方金额", "decimal"}};
    /** Dimensions that the entry head carries; all other dimensions go to the entry rows. */
    private static final List<String> HEAD_DIMS = List.of("scenario", "year", "period", "currency", "process");

    public List<Map<String, Object>> queryIntegrateAdjustEntryFields() {
        List<Map<String, Object>> fields = new ArrayList<>();
        for (String[] f : FIELDS) {
            Map<String, Object> field = new LinkedHashMap<>();
            field.put("fieldkey", f[0]);
            field.put("label", f[1]);
            field.put("fieldname", f[2]);
            field.put("datatype", f[3]);
            fields.add(field);
        }
        return fields;
    }

    /**
     * param: queryMemberDTO (JSON), table and dbroute of the mapping table, groupkeys (entry numbers to push; all when absent),
     * fbatchno, process, ...; one adjustment entry per entry number. Returns successCount and errorMsg (list of messages).
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> createIntegrateAdjustEntry(Map<String, Object> param) {
        JSONObject query = JSON.parseObject((String) param.get("queryMemberDTO"));
        String modelNum = query.getString("modelNum");
        CmEntityTree orgs = new CmEntityTree(query);
        Collection<String> keys = (Collection<String>) param.get("groupkeys");
        Map<String, List<Map<String, Object>>> entries = readRows((String) param.get("table"), (String) param.get("dbroute"), keys);
        List<String> errors = new ArrayList<>();
        List<DynamicObject> created = new ArrayList<>();
        for (Map.Entry<String, List<Map<String, Object>>> e : entries.entrySet()) {
            String number = e.getKey();
            Map<String, Object> first = e.getValue().get(0);
            String org = str(first.get("fbelongorg_t"));
            if (orgs.byNumber(org) == null) {
                errors.add(String.format("分录%s：组织%s不是体系%s的成员。", number, org, modelNum));
                continue;
            }
            if (QueryServiceHelper.exists(ENTITY, new QFilter[]{new QFilter("model", "=", modelNum), new QFilter("number", "=", number)})) {
                errors.add(String.format("分录%s已存在。", number));
                continue;
            }
            DynamicObject head = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            head.set("number", number);
            head.set("model", modelNum);
            head.set("entity", org);
            head.set("elimid", first.get("ffelimid_t"));
            head.set("description", first.get("fdescription_t"));
            head.set("batchno", param.get("fbatchno"));
            head.set("iscbatchno", param.get("isc_batchNo"));
            head.set("scenario", dim(first, "scenario", query.getString("scenarioNum")));
            head.set("year", dim(first, "year", query.getString("yearNum")));
            head.set("period", dim(first, "period", query.getString("periodNum")));
            head.set("currency", dim(first, "currency", null));
            head.set("process", dim(first, "process", (String) param.get("process")));
            DynamicObjectCollection rows = head.getDynamicObjectCollection("entryentity");
            BigDecimal debit = BigDecimal.ZERO;
            BigDecimal credit = BigDecimal.ZERO;
            for (Map<String, Object> r : e.getValue()) {
                DynamicObject row = rows.addNew();
                row.set("seq", rows.size());
                r.forEach((col, v) -> {
                    if (col.startsWith("f") && col.endsWith("_t") && !isHeadColumn(col)) {
                        row.set(col.substring(1, col.length() - 2), v);
                    }
                });
                row.set("debit", amount(r.get("fdebit_t")));
                row.set("credit", amount(r.get("fcredit_t")));
                debit = debit.add(amount(r.get("fdebit_t")));
                credit = credit.add(amount(r.get("fcredit_t")));
            }
            if (debit.compareTo(credit) != 0) {
                errors.add(String.format("分录%s借贷不平衡：借方%s，贷方%s。", number, debit.toPlainString(), credit.toPlainString()));
                continue;
            }
            created.add(head);
        }
        SaveServiceHelper.save(created.toArray(new DynamicObject[0]));
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("successCount", created.size());
        result.put("errorMsg", errors);
        return result;
    }

    /** param: queryMemberDTO (JSON), fbatchno and/or groupkeys (entry numbers); deletes the model's adjustment entries created for them. */
    @SuppressWarnings("unchecked")
    public OperationResult backIntegrateAdjustEntry(Map<String, Object> param) {
        OperationResult result = new OperationResult();
        String modelNum = JSON.parseObject((String) param.get("queryMemberDTO")).getString("modelNum");
        Collection<String> keys = (Collection<String>) param.get("groupkeys");
        Object batchNo = param.get("fbatchno");
        if (batchNo == null && (keys == null || keys.isEmpty())) {
            result.setSuccess(false);
            result.setMessage("未指定要撤回的调整分录（批次号或分录编号）。");
            return result;
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("model", "=", modelNum));
        if (batchNo != null) {
            filters.add(new QFilter("batchno", "=", batchNo));
        }
        if (keys != null && !keys.isEmpty()) {
            filters.add(new QFilter("number", "in", keys));
        }
        List<Object> ids = QueryServiceHelper.query(ENTITY, "id", filters.toArray(new QFilter[0])).stream()
                .map(o -> o.get("id")).collect(Collectors.toList());
        if (ids.isEmpty()) {
            result.setSuccess(false);
            result.setMessage("没有可撤回的调整分录。");
            return result;
        }
        DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("id", "in", ids)});
        result.getSuccessPkIds().addAll(ids);
        return result;
    }

    /** param: the query (modelNum) as JSON; returns the numbers of the model's process dimension members. */
    public List<String> queryCMProcssMember(String param) {
        String modelNum = JSON.parseObject(param).getString("modelNum");
        return QueryServiceHelper.query(PROCESS_ENTITY, "number", new QFilter[]{new QFilter("model.number", "=", modelNum)})
                .stream().map(o -> o.getString("number")).collect(Collectors.toList());
    }

    /** The mapping table's rows (column names lower case) by entry number (ffnumber_t), in number order. */
    private static Map<String, List<Map<String, Object>>> readRows(String table, String route, Collection<String> keys) {
        List<String> numbers = keys == null ? Collections.emptyList() : new ArrayList<>(keys);
        String sql = "select * from " + table + (numbers.isEmpty() ? "" : " where ffnumber_t in ("
                + numbers.stream().map(k -> "?").collect(Collectors.joining(",")) + ")") + " order by ffnumber_t";
        return DB.query(DBRoute.of(route), sql, numbers.toArray(), rs -> {
            Map<String, List<Map<String, Object>>> byNumber = new LinkedHashMap<>();
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.put(meta.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                byNumber.computeIfAbsent(str(row.get("ffnumber_t")), k -> new ArrayList<>()).add(row);
            }
            return byNumber;
        });
    }

    /** The entry's own fields and the head dimensions: not copied onto the rows as dimensions. */
    private static boolean isHeadColumn(String col) {
        for (String[] f : FIELDS) {
            if (col.equals("f" + f[0] + "_t")) {
                return true;
            }
        }
        return HEAD_DIMS.contains(col.substring(1, col.length() - 2));
    }

    private static String dim(Map<String, Object> row, String dim, String dflt) {
        Object v = row.get("f" + dim + "_t");
        return v == null ? dflt : v.toString();
    }

    private static BigDecimal amount(Object v) {
        return v == null ? BigDecimal.ZERO : new BigDecimal(v.toString());
    }

    private static String str(Object v) {
        return v == null ? null : v.toString();
    }
}
