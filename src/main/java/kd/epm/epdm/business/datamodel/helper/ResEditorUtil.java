/*
 * Creates, updates and serializes data-model resources stored as epdm_dm records.
 * collectResourceDetails turns entry rows into a details map of basic info plus a fields list.
 * createResourceWithParam and the six-argument updateResource then resolve a scope from the
 * catalog and reject a duplicate number of the same type within that scope. They turn Long field
 * values into strings and store the details as a parenthesised JSON string in details_tag, which
 * toObj unwraps and parses. The buildResModel overloads build model maps through IscxService: a
 * ClickHouse link goes through saveEntityModel, and other links go through buildTableModel.
 */
package kd.epm.epdm.business.datamodel.helper;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.id.IDService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.database.AbsDataSource;
import kd.epm.epbs.common.database.DDLClickHouse;
import kd.epm.epbs.common.database.DDLWrapper;
import kd.epm.epbs.common.enums.epdm.DataModelFieldDataTypeEnum;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.enums.form.EpdmDmPresetEnum;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.TXUtils;
import kd.epm.epdm.business.etl.IscxService;
import kd.epm.epdm.common.enums.form.EpdmDatamodelTableEnum;

public class ResEditorUtil {

    /**
     * 在新事务中删除指定的数据模型
     *
     * @param ids
     */
    public static void deleteTableModel(Collection<Long> ids) {
        TXUtils.requiresNew(tx -> DeleteServiceHelper.delete("epdm_dm", new QFilter[]{new QFilter("id", "in", ids)}));
    }

    public static List<Map<String, Object>> buildResModel(DynamicObject link, String table, DynamicObject dmMainDyn) {
        List<Map<String, Object>> res;
        // A null link becomes database link id 0L.
        Long databaselinkId = null != link ? link.getLong("id") : 0L;
        Long catalogId = EpdmDatamodelEnum.catalog.getLong(dmMainDyn);

        // For ClickHouse, the fields already stored for dmMainDyn are saved as one entity model,
        // giving a one-element list; otherwise the single table name is passed to buildTableModel.
        if (EPDMConstant.isClickHouse(link)) {
            JSONArray fields = DataModelServiceHelper.get().getDataModelFields(dmMainDyn.getLong("id"));
            Map<String, Object> params = IscxService.buildEntityModelParams(0L, dmMainDyn, fields, true);
            res = Lists.newArrayList(IscxService.saveEntityModel(params));
        } else {
            res = IscxService.buildTableModel(databaselinkId, Collections.singletonList(table), catalogId);
        }
        return res;
    }

    public static List<Map<String, Object>> buildResModel(DynamicObject link, List<String> tables, Long catalogId) {
        Long databaselinkId = null != link ? link.getLong("id") : 0L;
        List<Map<String, Object>> res;
        // For a ClickHouse link, each table's columns are read from the data source named by the
        // link's number. Each table is saved as its own entity model, with the table name used for
        // number, name and table, so the result keeps the input order. Any other link, or none,
        // uses one buildTableModel call for all tables.
        if (null != link && EPDMConstant.isClickHouse(link)) {
            AbsDataSource ds = EPDMConstant.getClickHouseDs(link.getString("number"));
            DDLClickHouse ddlWrapper = (DDLClickHouse) DDLWrapper.factory(ds);
            res = new ArrayList<>(tables.size());
            for (String table : tables) {
                JSONArray fields = ddlWrapper.getColumns(ds, table);
                Map<String, Object> params = IscxService.buildEntityModelParams(0L, table, table, table, catalogId, fields, true);
                res.add(IscxService.saveEntityModel(params));
            }
        } else {
            res = IscxService.buildTableModel(databaselinkId, tables, catalogId);
        }
        return res;
    }

    /*
     * 将资源信息转换成结构
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> collectResourceDetails(Long id, String number, String name, Collection<DynamicObject> entryEntity) {
        Map<String, Object> details = new HashMap<>(16);
        returnBasicInfo(id, number, name, details);
        // Passing an empty map means no existing field is matched, so every field gets a freshly
        // generated id.
        returnFields(details, Collections.emptyMap(), entryEntity);
        return details;
    }

    @SuppressWarnings("unchecked")
    public static long createResourceWithParam(String type, String number, Map<String, String> name, String remark, DynamicObject catalog, Map<String, Object> details, Map<String, Object> params) {
        DynamicObject res = createRes(type, number, name, remark, catalog, details, params);
        return res.getLong("id");
    }

    private static DynamicObject createRes(String type, String number, Map<String, String> name, String remark, DynamicObject catalog, Map<String, Object> details, Map<String, Object> params) {
        // Scope resolution and the uniqueness check run before anything is built, so a bad catalog
        // or a duplicate number throws before any save; null excludeId means every existing record
        // counts.
        DynamicObject scope = getScope(catalog);
        uniqueCheck(type, number, scope, null);
        DynamicObject res = BusinessDataServiceHelper.newDynamicObject("epdm_dm");
        // This generated id can be replaced by customResId in setResByParams, which runs last
        // before the save.
        res.set("id", IDService.get().genLongId());
        res.set("type", BusinessDataServiceHelper.loadSingle(type, "iscx_resource_type"));
        res.set("number", number);
        res.set("name", name);
        res.set("remark", remark);
        res.set("catalog", catalog);
        res.set("scope", scope);
        res.set("details_tag", toString(convertDetails(details)));
        res.set("version", 1);
        res.set("is_extended", Boolean.FALSE);
        // is_valid is true only when details is non-empty; version starts at 1 and is bumped on
        // each full update.
        res.set("is_valid", MapUtils.isNotEmpty(details));
        RequestContext ctx = RequestContext.get();
        res.set("dev_tenant", ctx.getTenantId());
        res.set("creator_id", ctx.getCurrUserId());
        setResByParams(params, res);
        SaveServiceHelper.save(new DynamicObject[]{res});
        return res;
    }

    /**
     * This overload sets only name and catalog by id; it does not recompute scope, check
     * uniqueness or bump the version.
     */
    public static void updateResource(long resMainId, Object name, long catalogId) {
        DynamicObject res = BusinessDataServiceHelper.loadSingle(resMainId, "epdm_dm");
        res.set("name", name);
        res.set("catalog", catalogId);
        SaveServiceHelper.save(new DynamicObject[]{res});
    }

    public static void updateResource(long resMainId, DynamicObject catalog) {
        DynamicObject res = BusinessDataServiceHelper.loadSingle(resMainId, "epdm_dm");
        res.set("catalog", catalog);
        SaveServiceHelper.save(new DynamicObject[]{res});
    }

    @SuppressWarnings("unchecked")
    public static void updateResource(long resMainId, String number, Map<String, String> name, String remark, DynamicObject catalog, Map<String, Object> details) {
        DynamicObject res = BusinessDataServiceHelper.loadSingle(resMainId, "epdm_dm");
        updateResource(res, number, name, remark, catalog, details);
    }

    @SuppressWarnings("unchecked")
    public static void updateResource(DynamicObject res, String number, Map<String, String> name, String remark, DynamicObject catalog, Map<String, Object> details) {
        DynamicObject scope = getScope(catalog);
        // The record's own primary key is excluded, so keeping its current number does not collide
        // with itself.
        uniqueCheck(D.s(res.get("type.id")), number, scope, D.l(res.getPkValue()));
        res.set("number", number);
        res.set("name", name);
        res.set("remark", remark);
        res.set("catalog", catalog);
        res.set("scope", scope);
        res.set("details_tag", toString(convertDetails(details)));
        res.set("is_valid", MapUtils.isNotEmpty(details));
        // Each full update raises the version by one, for example 3 becomes 4, and replaces
        // details_tag entirely.
        res.set("version", D.i(res.get("version")) + 1);
        SaveServiceHelper.save(new DynamicObject[]{res});
    }

    /**
     * A Module catalog is scoped by its parent, while Solution and Common catalogs scope
     * themselves. Any other catalog type throws with the catalog's name and type. A Module whose
     * parent is missing yields null, which uniqueCheck then rejects.
     */
    private static DynamicObject getScope(DynamicObject catalog) {
        String catalogType = D.s(catalog.get("type"));
        if ("Module".equals(catalogType)) {
            return catalog.getDynamicObject("parent");
        } else if ("Solution".equals(catalogType)) {
            return catalog;
        } else if ("Common".equals(catalogType)) {
            return catalog;
        } else {
            throw new KDBizException(String.format(ResManager.loadKDString("目录（%1$s）的类别是“%2$s”，其下不可添加资源。", "ResEditorUtil_1", "epm-epml-business", new Object[0]), catalog.get("name"), catalogType));
        }
    }

    private static void uniqueCheck(String type, String number, DynamicObject scope, Long excludeId) {
        if (scope == null)
            throw new KDBizException(String.format(ResManager.loadKDString("资源“%s”所属的上级分类被意外删除了。", "ResEditorUtil_2", "epm-epml-business", new Object[0]), number));
        // Uniqueness is on the combination of scope id, number and resource type, so the same
        // number may exist under another type or scope.
        QFilter filter = (new QFilter("scope", "=", scope.getLong("id")))
                .and("number", "=", number)
                .and("type", "=", type);
        if (IDUtils.isNotNull(excludeId)) filter.and("id", "!=", excludeId);
        if (QueryServiceHelper.exists("epdm_dm", filter.toArray()))
            throw new KDBizException(String.format(ResManager.loadKDString("在“%1$s”内已存在编码为（%2$s）的同类资源。", "ResEditorUtil_3", "epm-epml-business", new Object[0]), scope.get("name"), number));
    }

    /*
     * 基础信息：id、field、label，data_type 固定为 STRUCT
     */
    private static void returnBasicInfo(Object id, String number, String name, Map<String, Object> details) {
        details.put("id", id);
        details.put("field", number);
        details.put("label", name);
        // The details map itself is the STRUCT container whose fields list holds the columns.
        details.put("data_type", "STRUCT");
        details.put("digest_format", "");
    }

    private static void returnFields(Map<String, Object> details, Map<String, Object> convertToMap, Collection<DynamicObject> entryEntity) {
        LinkedList<Map<String, Object>> fields = new LinkedList<>();

        for (DynamicObject entry : entryEntity) {
            String field_name = D.s(entry.get("field"));
            // Matching by field name lets an existing field keep its id; the only caller passes an
            // empty map, so this never matches there.
            Object o = convertToMap.get(field_name);  // look for an existing field with the same name

            Map<String, Object> data = new HashMap<>();
            if (o != null)                          // if found, reuse its id, otherwise, gen a new
                data.put("id", ((Map<String, Object>) o).get("id"));
            else
                data.put("id", IDService.get().genLongId());

            data.put("field", D.s(entry.get(EpdmDmPresetEnum.field.s())));
            String fieldType = D.s(entry.get(EpdmDmPresetEnum.datatype.s()));
            // The stored data type is mapped from epdm naming to the Iscx type name before being
            // written.
            data.put("data_type", DataModelFieldDataTypeEnum.epdmToIscxType(fieldType));
            data.put("label", D.s(entry.get(EpdmDmPresetEnum.content.s())));
            // optional
            putIfValueIsTrue(entry.get(EpdmDmPresetEnum.required.s()), data, "is_required");
            putIfValueIsTrue(entry.get(EpdmDmPresetEnum.isprimary.s()), data, "is_primary_key");

            fields.add(data);
        }
        details.put("fields", fields);
    }

    private static void setResByParams(Map<String, Object> params, DynamicObject res) {
        // A customResId of 0 keeps the generated id; source_app is written only when present.
        if (D.l(params.get("customResId")) != 0L)
            res.set("id", D.l(params.get("customResId")));
        if (D.s(params.get("source_app")) != null)
            res.set("source_app", D.s(params.get("source_app")));

    }

    private static void putIfValueIsTrue(Object o, Map<String, Object> childMap, String key) {
        if (D.x(o))
            childMap.put(key, D.x(o));
    }

    /*
     * details 数据格式转换规则：将 fields 中的 Long 值转化成字符串类型
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> convertDetails(Map<String, Object> details) {
        // The copy is shallow: the fields list and its maps are shared with the caller's details,
        // so their Long values are replaced in place too. For example, an id of 123L becomes the
        // string from IDUtils.toString.
        Map<String, Object> convert = new HashMap<>(details);
        List<Map<String, Object>> fieldsEntity = (List<Map<String, Object>>) convert.get(EpdmDatamodelTableEnum.fields.s());
        if (fieldsEntity != null) {
            for (Map<String, Object> map : fieldsEntity) {
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    if (entry.getValue() instanceof Long) {
                        map.put(entry.getKey(), IDUtils.toString(entry.getValue()));
                    }
                }
            }
        }
        return convert;
    }

    // a "json:" prefixed string is stored as is; anything else is serialized and wrapped in parentheses
    private static String toString(Object o) {
        if (o instanceof String) {
            String s = (String) o;
            if (s.startsWith("json:")) return s.substring("json:".length());
        }
        StringBuilder sb = new StringBuilder();
        // For example, a details map is stored as "(" + its JSON + ")", the form toObj expects.
        sb.append('(').append(JSONUtils.toString(o)).append(')');
        return sb.toString();
    }

    public static <T> T toObj(String jsonStr, Class<T> clazz) {
        T value = null;
        if (StringUtils.isNotEmpty(jsonStr)) {
            // One pair of wrapping parentheses is stripped, for example "({...})" becomes "{...}".
            // A string stored without them, such as one from the json: prefix path, is parsed as
            // is. A null or empty input returns null.
            if (jsonStr.charAt(0) == '(' && jsonStr.charAt(jsonStr.length() - 1) == ')')
                jsonStr = jsonStr.substring(1, jsonStr.length() - 1);
            value = JSONUtils.parse(jsonStr, clazz);
        }
        return value;
    }

}
