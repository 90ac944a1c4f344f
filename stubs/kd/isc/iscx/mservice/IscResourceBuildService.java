// Stand-in for the ISC integration platform's (isc/iscx) IscResourceBuildService: keeps data flows, their triggers and node/notice resources (iscx_resource) and data model resources (epdm_dm, EPDM's view of them) in the stand-in ORM store.
package kd.isc.iscx.mservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.db.FieldInfo;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.database.AbsDataSource;
import kd.epm.epbs.common.database.DbMetaDataUtils;
import kd.epm.epbs.common.database.DbQueryUtils;
import kd.epm.epbs.common.database.ModelUtils;
import kd.epm.epbs.common.enums.epdm.DataModelFieldDataTypeEnum;

public class IscResourceBuildService {

    static final String TRIGGER = "iscx_data_flow_trigger";
    static final String FLOW = "iscx_data_flow";
    static final String RESOURCE = "iscx_resource";
    /** Data model resources, as EPDM reads them. */
    static final String MODEL = "epdm_dm";

    /**
     * Builds (or rebuilds) the data flow of the request, its node and notice resources and its trigger, all kept by
     * number. Returns the trigger's id and number and the data flow's id.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> buildIscxDataTrigger(Map<String, Object> req) {
        String number = str(req.get("number"));
        Object flowObj = req.get("DataWeaver.DataFlow");
        if (number.isEmpty() || !(flowObj instanceof Map)) {
            throw new KDBizException("集成方案缺少编码或数据流。");
        }
        Map<String, Object> flow = (Map<String, Object>) flowObj;
        Object nodes = flow.get("nodes");
        if (!(nodes instanceof Map) || ((Map<?, ?>) nodes).isEmpty()) {
            throw new KDBizException(String.format("数据流“%s”没有节点。", number));
        }
        for (Map.Entry<String, Object> node : ((Map<String, Object>) nodes).entrySet()) {
            saveResource(node.getKey(), (Map<String, Object>) node.getValue());
        }
        for (String notice : new String[]{"success_notice", "error_notice"}) {
            if (req.get(notice) instanceof Map) {
                saveResource("Notice", (Map<String, Object>) req.get(notice));
            }
        }
        DynamicObject flowDy = saveResource(FLOW, "DataWeaver.DataFlow", flow);
        DynamicObject trigger = findOrNew(TRIGGER, number, req.get("id"));
        trigger.set("number", number);
        trigger.set("name", req.get("name"));
        trigger.set("source_app", req.get("source_app"));
        trigger.set("event_type", req.get("event_type"));
        trigger.set("data_flow", flowDy.getPkValue());
        trigger.set("details_tag", "(" + JSON.toJSONString(req) + ")");
        if (trigger.get("enable") == null) {
            trigger.set("enable", true);
        }
        trigger.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{trigger});
        Map<String, Object> res = new HashMap<>(4);
        res.put("id", trigger.getPkValue());
        res.put("number", number);
        res.put("data_flow", flowDy.getPkValue());
        return res;
    }

    /**
     * Data table models of tables of a database link ("table" or "table@route"): one resource a table, its fields
     * read from the table's columns; an existing resource of that number is updated (its fields keep their ids and
     * labels). Returns their ids and numbers.
     */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> buildTableModel(Map<String, Object> params) {
        DynamicObject link = BusinessDataServiceHelper.loadSingle(params.get("dbLink"), "isc_database_link");
        if (link == null) {
            throw new KDBizException("数据链接不存在。");
        }
        List<Map<String, Object>> res = new ArrayList<>();
        for (String number : (List<String>) params.get("tableNames")) {
            AbsDataSource ds = DbQueryUtils.getDataSource(link, EPDMConstant.EPDM_ROUTE_KEY);
            int at = number.indexOf('@');
            if (at > 0) {
                ds.setDbRoute(DBRoute.of(number.substring(at + 1)));
            }
            String table = at > 0 ? number.substring(0, at) : number;
            DynamicObject model = findOrNew(MODEL, number, null);
            Map<String, Map<String, Object>> known = new HashMap<>();
            Object oldFields = ModelUtils.getDataModelDetails(model).get("fields");
            if (oldFields instanceof List) {
                for (Object f : (List<Object>) oldFields) {
                    known.put(String.valueOf(((Map<String, Object>) f).get("field")), (Map<String, Object>) f);
                }
            }
            List<String> pks = DbMetaDataUtils.primaryKeys(ds, table);
            List<Map<String, Object>> fields = new ArrayList<>();
            for (FieldInfo column : DbMetaDataUtils.fieldInfoList(ds, table)) {
                Map<String, Object> old = known.getOrDefault(column.getFieldName(), new HashMap<>(0));
                Map<String, Object> f = new LinkedHashMap<>();
                f.put("id", old.containsKey("id") ? old.get("id") : String.valueOf(ID.genLongId()));
                f.put("field", column.getFieldName());
                f.put("label", old.containsKey("label") ? old.get("label") : column.getFieldName());
                f.put("data_type", DataModelFieldDataTypeEnum.epdmToIscxType(column.getDataType()));
                if (pks.contains(column.getFieldName())) {
                    f.put("is_primary_key", true);
                }
                fields.add(f);
            }
            if (fields.isEmpty()) {
                throw new KDBizException(String.format("数据表“%s”不存在。", table));
            }
            Object type = BusinessDataServiceHelper.loadSingle("DataModel.Table", "iscx_resource_type");
            model.set("number", number);
            if (model.getString("name").isEmpty()) {
                model.set("name", table);
            }
            model.set("type", type != null ? type : "DataModel.Table");
            model.set("catalog", params.get("catalog"));
            model.set("source_app", params.get("source_app"));
            Map<String, Object> details = new LinkedHashMap<>();
            details.put("field", number);
            details.put("data_type", "STRUCT");
            details.put("fields", fields);
            model.set("details_tag", "(" + JSON.toJSONString(details) + ")");
            model.set("is_valid", true);
            SaveServiceHelper.save(new DynamicObject[]{model});
            Map<String, Object> r = new HashMap<>(4);
            r.put("id", model.getPkValue());
            r.put("number", number);
            res.add(r);
        }
        return res;
    }

    /** Saves a data entity model; returns its id. */
    public Long saveEntityModel(Map<String, Object> params) {
        return (Long) saveResource(MODEL, "DataModel.Entity", params).getPkValue();
    }

    /** Saves a data structure model; returns its id. */
    public Long saveStructModel(Map<String, Object> params) {
        return (Long) saveResource(MODEL, "DataModel.Struct", params).getPkValue();
    }

    private static DynamicObject saveResource(String type, Map<String, Object> node) {
        return saveResource(RESOURCE, type, node);
    }

    private static DynamicObject saveResource(String entity, String type, Map<String, Object> res) {
        String number = str(res.get("number"));
        if (number.isEmpty()) {
            throw new KDBizException(String.format("资源（%s）缺少编码。", type));
        }
        Object id = res.get("id");
        DynamicObject dy = findOrNew(entity, number, id instanceof Number && ((Number) id).longValue() != 0L
                || id instanceof String && !((String) id).isEmpty() && !"0".equals(id) ? id : null);
        dy.set("number", number);
        dy.set("name", res.get("name"));
        dy.set("source_app", res.get("source_app"));
        dy.set("catalog", str(res.get("catalog")));
        dy.set("type", type);
        dy.set("details_tag", "(" + JSON.toJSONString(res) + ")");
        dy.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{dy});
        return dy;
    }

    /** The stored object with this number, else a new one (with the given id when there is one). */
    static DynamicObject findOrNew(String entity, String number, Object id) {
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(entity, new QFilter[]{new QFilter("number", "=", number)});
        if (dy == null) {
            dy = BusinessDataServiceHelper.newDynamicObject(entity);
            if (id != null) {
                dy.set("id", Long.valueOf(id.toString()));
            }
        }
        return dy;
    }

    static String str(Object o) {
        return o == null ? "" : o.toString();
    }
}
