/*
 * Shared logic behind the model and DDL services. saveModel stores a model and can create its
 * table through createModelTable, which acts only on data-table models whose table does not exist
 * yet. createByModel and iscReverse reuse createModelTable after resolving the id with modelId.
 * createByFields builds a standalone table from field maps and records the generated SQL in a
 * separate form. call wraps any of these so that a RuntimeException becomes a 500 response.
 */
package kd.epm.epdm.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.database.AbsDataSource;
import kd.epm.epbs.common.database.DDLWrapper;
import kd.epm.epbs.common.database.EpbsDataSourceFactory;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epbs.common.enums.form.dbe.EpdmBizDefinedTablesEnum;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.enums.form.EpdmDmPresetEnum;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.TXUtils;
import kd.epm.epdm.business.etl.helper.MainModelCreateServiceHelper;

/**
 * 数据模型服务与建表服务共用的处理：模型保存、按模型建表、按字段建业务表、响应包装
 */
final class MainModelSupport {

    private static final Log log = LogFactory.getLog(MainModelSupport.class);

    private MainModelSupport() {
    }

    /**
     * Builds the 200 response before running the action and replaces it with a 500 response on
     * failure. The failure response carries the exception message, or its toString when the
     * message is null; the generic type keeps each caller's result type.
     */
    static <T> EPDMDataResponse<T> call(Supplier<T> action) {
        EPDMDataResponse<T> response;
        try {
            response = new EPDMDataResponse<>(200, "OK");
            response.setData(action.get());
        } catch (RuntimeException e) {
            log.error("main model service error", e);
            response = new EPDMDataResponse<>(500, e.getMessage() == null ? e.toString() : e.getMessage());
        }
        return response;
    }

    /**
     * A missing or empty "dbroute" falls back to the default route key.
     */
    static String dbRoute(Map<String, Object> params) {
        String route = D.s(params.get("dbroute"));
        return StringUtils.isEmpty(route) ? EPDMConstant.getDBRoute().getRouteKey() : route;
    }

    /** 保存模型及字段；数据表类型的模型随即建表 */
    static Map<String, Object> saveModel(Map<String, Object> params, boolean createTable) {
        // When requested, table creation runs after the save and uses the saved model's id.
        DynamicObject dm = MainModelCreateServiceHelper.saveModel(params);
        long modelId = dm.getLong("id");
        if (createTable) {
            createModelTable(modelId, D.s(params.get("link")), dbRoute(params));
        }
        // The returned map carries the saved model's id, number and table name.
        Map<String, Object> data = new HashMap<>(4);
        data.put("id", modelId);
        data.put("number", dm.getString(EpdmDatamodelEnum.number.name()));
        data.put("table", dm.getString(EpdmDatamodelEnum.table.name()));
        return data;
    }

    /** 数据表类型且表尚不存在时，按模型字段建表 */
    static boolean createModelTable(long modelId, String link, String dbRoute) {
        DynamicObject dm = BusinessDataServiceHelper.loadSingle(modelId, EpdmDatamodelEnum.getFormId());
        if (dm == null) {
            throw new KDBizException(String.format("不存在ID为%s的数据模型。", modelId));
        }
        String table = dm.getString(EpdmDatamodelEnum.table.name());
        // Returns false without creating anything when the model has no table name, is not of the
        // DataTable type, or its table already exists; it returns true only after createTable has
        // run.
        if (StringUtils.isEmpty(table) || ResourceTypeEnum.get(dm.getString(EpdmDatamodelEnum.type.name())) != ResourceTypeEnum.DataTable) {
            return false;
        }
        AbsDataSource ds = EpbsDataSourceFactory.getDataSource(link, dbRoute, true);
        if (DDLWrapper.factory(ds).tableExists(ds, table)) {
            return false;
        }
        MainModelCreateServiceHelper.createTable(modelId, link, dbRoute, null);
        return true;
    }

    /**
     * Lookup order is "model", then "id", then a query by "number"; the first of these that is
     * non-null is used.
     */
    static long modelId(Map<String, Object> params) {
        Object id = params.get("model");
        if (id == null) {
            id = params.get("id");
        }
        if (id == null && params.get("number") != null) {
            DynamicObject dm = QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(), "id",
                    new QFilter[]{new QFilter(EpdmDatamodelEnum.number.name(), "=", params.get("number"))});
            if (dm == null) {
                throw new KDBizException(String.format("不存在编码为%s的数据模型。", params.get("number")));
            }
            id = dm.get("id");
        }
        return D.l(id);
    }

    /** 按模型建表；DDLCkByTable 表示仅按表名判断是否已建 */
    static Map<String, Object> createByModel(Map<String, Object> params) {
        long modelId = modelId(params);
        // The thread's existing DDLCkByTable value is saved before the request's flag is set. The
        // finally block restores the old value or removes the key, so the flag does not leak into
        // later work on the same thread.
        Object ckByTable = ThreadCache.get(MainModelCreateServiceHelper.DDLCkByTable);
        ThreadCache.put(MainModelCreateServiceHelper.DDLCkByTable, D.x(params.get(MainModelCreateServiceHelper.DDLCkByTable)));
        try {
            Map<String, Object> data = new HashMap<>(2);
            data.put("id", modelId);
            data.put("created", createModelTable(modelId, D.s(params.get("link")), dbRoute(params)));
            return data;
        } finally {
            if (ckByTable == null) {
                ThreadCache.remove(MainModelCreateServiceHelper.DDLCkByTable);
            } else {
                ThreadCache.put(MainModelCreateServiceHelper.DDLCkByTable, ckByTable);
            }
        }
    }

    /** 按字段定义建业务表（不登记数据模型），记录建表语句 */
    @SuppressWarnings("unchecked")
    static Map<String, Object> createByFields(Map<String, Object> params) {
        String table = D.s(params.get("table"));
        if (StringUtils.isEmpty(table)) {
            throw new KDBizException("表名不能为空。");
        }
        List<Map<String, Object>> fields = (List<Map<String, Object>>) params.get("fields");
        if (fields == null || fields.isEmpty()) {
            throw new KDBizException("字段参数不能为空。");
        }
        String link = D.s(params.get("link"));
        String dbRoute = D.s(params.get("dbroute"));
        if (StringUtils.isEmpty(dbRoute)) {
            // 链接编码不是已配置的数据连接时，即数据库路由
            dbRoute = StringUtils.isNotEmpty(link) && EPDMConstant.getLink(link, false, false) == null
                    ? link : EPDMConstant.getDBRoute().getRouteKey();
        }
        AbsDataSource ds = EpbsDataSourceFactory.getDataSource(link, dbRoute, true);
        // isDefaultNull changes the data source only when the key is present; otherwise the source
        // keeps its own setting.
        if (params.containsKey("isDefaultNull")) {
            ds.setDefaultNull(D.x(params.get("isDefaultNull")));
        }
        DDLWrapper ddlWrapper = DDLWrapper.factory(ds);
        // Unlike createModelTable, an existing table is an error here rather than a silent no-op.
        if (ddlWrapper.tableExists(ds, table)) {
            throw new KDBizException(String.format("数据表%s已经存在。", table));
        }
        List<DynamicObject> fieldObjects = new ArrayList<>(fields.size());
        for (Map<String, Object> field : fields) {
            fieldObjects.add(EpdmDmPresetEnum.get().mapToDy(field));
        }
        // The CREATE TABLE runs in its own new transaction, and the SQL it returns is stored
        // below.
        String sql = TXUtils.requiresNewFunc(tx -> ddlWrapper.createTable(ds, table, fieldObjects, null));
        // Indexes use the field objects wrapped in a collection typed by the first field; the
        // earlier emptiness check guarantees that get(0) exists.
        MainModelCreateServiceHelper.createIndex(ddlWrapper,
                new DynamicObjectCollection(fieldObjects.get(0).getDynamicObjectType(), null, fieldObjects), table, ds);
        // The record keeps the SQL, the table name, "biz" and "remark" for the created table.
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(EpdmBizDefinedTablesEnum.getFormId());
        record.set(EpdmBizDefinedTablesEnum.sql.s(), sql);
        record.set(EpdmBizDefinedTablesEnum.table.s(), table);
        record.set(EpdmBizDefinedTablesEnum.biz.s(), D.s(params.get("biz")));
        record.set(EpdmBizDefinedTablesEnum.remark.s(), D.s(params.get("remark")));
        SaveServiceHelper.save(new DynamicObject[]{record});
        Map<String, Object> data = new HashMap<>(2);
        data.put("table", table);
        data.put("sql", sql);
        return data;
    }

    /** 发布：模型的数据表建好，并登记到集成平台的表权限 */
    static Map<String, Object> iscReverse(Map<String, Object> params) {
        long modelId = modelId(params);
        // The table is created if needed first; createModelTable has already thrown if the model
        // does not exist, so the reload below finds it.
        boolean created = createModelTable(modelId, D.s(params.get("link")), dbRoute(params));
        DynamicObject dm = BusinessDataServiceHelper.loadSingle(modelId, EpdmDatamodelEnum.getFormId());
        String table = dm.getString(EpdmDatamodelEnum.table.name());
        if (StringUtils.isNotEmpty(table)) {
            // The ACL entry uses the table name followed by the helper's suffix, and it is skipped
            // when the model has no table name.
            MainModelCreateServiceHelper.updateIscAclTable(table + MainModelCreateServiceHelper.getTableNameSuffix());
        }
        Map<String, Object> data = new HashMap<>(2);
        data.put("id", modelId);
        data.put("created", created);
        return data;
    }
}
