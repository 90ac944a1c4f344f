/*
 * Records, validates and executes write requests (update, create, delete and batch) against a data
 * model's physical table, tracked through a query-task record. saveCUDid stores the serialized
 * request or requests as a task with status "0". toRequest reloads that task, checks its status,
 * age and the number of running tasks, rebuilds the requests with paging, and marks the task "1".
 * update, create and delete each call validity to resolve the model, data source and table, then
 * delegate to CUDWrapper, and finally write the outcome back through updateQueryTaskStatus.
 * Background jobs on the EPBS_MDDQUERY_POOLS pool purge old tasks and mark stale ones as failed.
 */
package kd.epm.epdm.business.datamodel.helper;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.mservice.EPDMCUDRequest;
import kd.epm.epbs.business.mservice.EPDMDataRequest;
import kd.epm.epbs.business.mservice.EPDMRequest;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.database.AbsDataSource;
import kd.epm.epbs.common.database.BatchEntity;
import kd.epm.epbs.common.database.CUDWrapper;
import kd.epm.epbs.common.database.DbQueryUtils;
import kd.epm.epbs.common.database.EpbsDBException;
import kd.epm.epbs.common.database.EpbsDataSourceFactory;
import kd.epm.epbs.common.database.EpdmWhere;
import kd.epm.epbs.common.enums.DBTypeEnum;
import kd.epm.epbs.common.enums.epdm.DataModelFieldDataTypeEnum;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.enums.form.EpdmDmPresetEnum;
import kd.epm.epbs.common.thread.ThreadPoolService;
import kd.epm.epbs.common.thread.define.EpbsThreadPoolDefEnum;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.TXUtils;
import kd.epm.epdm.business.etl.helper.MainModelServiceHelper;
import kd.epm.epdm.common.enums.form.EpdmDataQueryTaskEnum;
import kd.epm.epdm.common.util.MetadataUtil;

public class DataModelCURDServiceHelper {

    private static final Log log = LogFactory.getLog(DataModelCURDServiceHelper.class);

    /**
     * 15 minutes in milliseconds (900000). It is the window in which a task may still run, and
     * twice this (30 minutes) is the age beyond which saveCUDid purges tasks.
     */
    private static final long EXPIRE = 15 * 60 * 1000L;

    /**
     * Upper bound on tasks with status "1" created within EXPIRE. A count of 51 rejects a new
     * start, while a count of 50 is still allowed.
     */
    private static final int MAX_RUNNING_TASK = 50;

    /**
     * Does nothing unless the global (org 0L) parameter OPEN_QUERY_TASK is true, so every caller's
     * tracking is switched off by that single setting. The load and save run inside
     * TXUtils.requiresNew.
     */
    public static void updateQueryTaskStatus(long id, String status, EPDMRequest request, boolean upHistory) {

        boolean OPEN_QUERY_TASK = ParamSettingServiceHelper.getBoolean(0L, "OPEN_QUERY_TASK");
        if (!OPEN_QUERY_TASK) {
            return;
        }

        ThreadPoolService tps = ThreadPoolService.getInstance(EpbsThreadPoolDefEnum.EPBS_MDDQUERY_POOLS);
        TXUtils.requiresNew(tx -> {

            // The task must exist for the given id, because the result is dereferenced without a
            // null check.
            DynamicObject task = BusinessDataServiceHelper.loadSingle(id, EpdmDataQueryTaskEnum.getFormId());
            task.set("status", status);
            // Paging fields are copied only from an EPDMDataRequest. Passing null skips them,
            // which toRequest does when it marks a task as running.
            if (null != request && request instanceof EPDMDataRequest) {
                EPDMDataRequest req = (EPDMDataRequest) request;
                task.set("total", req.getTotal());
                task.set("last_page", req.getLastPage());
                task.set("page", req.getPage());
            }

            SaveServiceHelper.update(task);

            // update, create and delete pass true, so every write also triggers the stale-task
            // sweep.
            if (upHistory) {
                // 异步将超时未结束的任务标记为失败
                tps.execute(() -> {
                    // Tasks still at "0" or "1" that were created before the cutoff are set to
                    // "2". The offset 27000000 ms is 7.5 hours, so a sweep at 12:00 fails anything
                    // created before 04:30.
                    String update = "update t_epdm_query_task set fstatus=? where (fstatus=? or  fstatus=?) and fcreatetime<?";
                    // This is submitted from inside the transaction lambda but runs later on a
                    // pool thread, so it does not share the task save's transaction.
                    DB.execute(MetadataUtil.getDBRouteByMeta(EpdmDataQueryTaskEnum.getFormId()), update,
                            new Object[]{"2", "0", "1", new Date(System.currentTimeMillis() - 27000000L)});
                });
            }
        });
    }

    /**
     * Turns a stored task back into executable requests. The status checks below apply only when
     * OPEN_QUERY_TASK is on, and they throw before the parsing try, so their messages reach the
     * caller unchanged.
     */
    public static <T extends EPDMRequest> List<T> toRequest(long queryId, Class<T> clazz) {

        DynamicObject task = BusinessDataServiceHelper.loadSingle(queryId, EpdmDataQueryTaskEnum.getFormId());

        boolean OPEN_QUERY_TASK = ParamSettingServiceHelper.getBoolean(0L, "OPEN_QUERY_TASK");

        if (OPEN_QUERY_TASK) {

            // A task at "1" or "2" may be resumed only within EXPIRE of its creation. For example,
            // one created 16 minutes ago is rejected as expired.
            if ("1".equals(task.getString("status"))
                    || "2".equals(task.getString("status"))) {
                if (task.getDate("createtime").getTime() < (System.currentTimeMillis() - EXPIRE)) {
                    throw new KDBizException(ResManager.loadKDString("当前查询已经过期，请重新提交。",
                            "DataModelCURDServiceHelper_1", "epm-epml-business"));
                }
            } else if ("3".equals(task.getString("status"))) {
                throw new KDBizException(ResManager.loadKDString("当前CUDid已成功执行完毕，请勿重复提交。",
                        "DataModelCURDServiceHelper_2", "epm-epml-business"));
            } else { // 当前状态未知，或者刚创建状态
                // Any other status, including the "0" written by saveCUDid, is admitted only while
                // the running-task count stays at or below MAX_RUNNING_TASK.
                DBRoute dbRoute = MetadataUtil.getDBRouteByMeta(EpdmDataQueryTaskEnum.getFormId());
                String sql = "select count(1) from t_epdm_query_task where fstatus=? and fcreatetime>?";
                int count = (int) DB.query(dbRoute, sql,
                        new Object[]{"1", new Date(System.currentTimeMillis() - EXPIRE)}, rs -> {
                            if (rs.next()) {
                                return rs.getInt(1);
                            }
                            return 0;
                        });
                if (count > MAX_RUNNING_TASK) {// 正在执行的任务过多
                    throw new KDBizException(ResManager.loadKDString("当前查询请求过多，请稍后再试。",
                            "DataModelCURDServiceHelper_3", "epm-epml-business"));
                }
            }
        }

        // This holds a JSON array when the task came from createMultCUDid and a JSON object when
        // it came from createCUDid.
        String json = task.getString(EpdmDataQueryTaskEnum.params.name());

        try {
            List<T> requests;
            // Every batch entry gets the same stored paging, advanced by one page. A stored page
            // of 2 yields page 3 on each entry.
            if (json.startsWith("[")) {
                requests = JSON.parseArray(json, clazz);
                // 批量请求：翻页参数从记录中获取
                for (T request : requests) {
                    request.setTotal(task.getInt("total"));
                    request.setPage(task.getInt("page") + 1);
                    request.setLastPage(task.getInt("last_page"));
                }
            } else {
                requests = new ArrayList<>(8);
                T request = JSON.parseObject(json, clazz);
                request.setTotal(task.getInt("total"));
                // 非跳转指定页时，翻到下一页
                if (!(request instanceof EPDMDataRequest) || !((EPDMDataRequest) request).isGotopage()) {
                    request.setPage(task.getInt("page") + 1);
                }
                request.setLastPage(task.getInt("last_page"));
                // Only a single request is stamped "3", so on success update, create and delete
                // record "3". Batch entries keep whatever status was parsed from the JSON.
                request.status("3");
                requests.add(request);
            }

            // This covers a stored "[]". Because it is thrown inside the try, the catch below
            // replaces it with the parse-failure message.
            if (requests.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("无效的请求，获取该请求已被删除。",
                        "DataModelCURDServiceHelper_4", "epm-epml-business"));
            }
            // Marks the task as running before the requests are returned.
            updateQueryTaskStatus(queryId, "1", null, false);
            return requests;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new KDBizException(ResManager.loadKDString("查询参数解析失败，请重新创建查询请求。",
                    "DataModelCURDServiceHelper_5", "epm-epml-business"));
        }
    }

    public static long createCUDid(EPDMCUDRequest request) {
        return saveCUDid(JSON.toJSONString(request), request);
    }

    public static long createMultCUDid(List<EPDMCUDRequest> requests) {
        // The first element supplies the action and app stored on the task, so an empty list fails
        // here with an index error.
        return saveCUDid(JSON.toJSONString(requests), requests.get(0));
    }

    private static long saveCUDid(String paramsJson, EPDMCUDRequest request) {

        ThreadPoolService tps = ThreadPoolService.getInstance(EpbsThreadPoolDefEnum.EPBS_MDDQUERY_POOLS);
        // Each new task triggers an asynchronous purge of tasks older than 2 × EXPIRE (30
        // minutes), done in its own requiresNew block on the pool.
        tps.execute(
                () -> TXUtils.requiresNew((tx) -> DeleteServiceHelper.delete(EpdmDataQueryTaskEnum.getFormId(), new QFilter[]{
                        new QFilter(EpdmDataQueryTaskEnum.createtime.s(), "<",
                                new Date(System.currentTimeMillis() - EXPIRE * 2))})));

        DynamicObject task = BusinessDataServiceHelper.newDynamicObject(EpdmDataQueryTaskEnum.getFormId());
        // The caller gets this id back and later passes it as CUDid or queryId.
        long id = GlobalIdUtil.genGlobalLongId();
        task.set(EpdmDataQueryTaskEnum.id.name(), id);
        task.set(EpdmDataQueryTaskEnum.number.name(), GlobalIdUtil.genStringId());
        // Status "0" routes the first toRequest call into the running-task count branch.
        task.set(EpdmDataQueryTaskEnum.status.name(), "0");
        task.set(EpdmDataQueryTaskEnum.action.name(), request.getAction());
        task.set(EpdmDataQueryTaskEnum.app.name(), request.getApp());
        task.set(EpdmDataQueryTaskEnum.params.name(), paramsJson);

        // The new task is saved through TXUtils.requiresNew rather than inside the caller's work.
        TXUtils.requiresNew((tx) -> SaveServiceHelper.save(new DynamicObject[]{task}));

        return id;
    }

    public static Map<String, Object> update(EPDMCUDRequest request, long CUDid, Map<String, Object> params) {
        long t = System.currentTimeMillis();
        // The status is captured before execution; success keeps it (for example "3" from
        // toRequest) and any failure replaces it with "2".
        String status = request.status();
        try {
            ValidityResult result = validity(request);

            EpdmWhere where = request.where();

            // 更新，未设置条件，影响数据范围过大
            if (request.getDefWhere().equalsIgnoreCase(where.getCondition())) {
                throw new KDBizException(ResManager.loadKDString("未设置更新条件，影响数据范围过大。",
                        "DataModelCURDServiceHelper_6", "epm-epml-business"));
            }

            // The preset field rows of the model, matched by mainmodel id, describe the columns
            // that the wrapper may write.
            QFilter qFilter = new QFilter(EpdmDmPresetEnum.mainmodel.name(), "=",
                    EpdmDatamodelEnum.id.getLong(result.getModelObject()));
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(EpdmDmPresetEnum.getFormId(),
                    EpdmDmPresetEnum.get().selectFields(), new QFilter[]{qFilter});

            // 目标数据源
            result.getDs().setDbRoute(EPDMConstant.getDBRoute());
            CUDWrapper wrapper = CUDWrapper.factory(result.getDs());
            int count = wrapper.update(result.getDs(), result.getTable(), dynamicObjects, params, where);

            // The result holds the affected row count, the elapsed milliseconds and the printed
            // where clause.
            Map<String, Object> res = new HashMap<>(2);
            res.put("count", count);
            res.put("time", System.currentTimeMillis() - t);
            res.put("where", where.printString());
            return res;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            status = "2";
            throw new KDBizException(e.getMessage());
        } finally {
            // This runs after both success and failure. It is skipped when the request's current
            // status is "0", and note that it tests request.status() rather than the local status.
            if (!"0".equals(request.status())) {
                updateQueryTaskStatus(CUDid, status, null, true);
            }
        }
    }

    /**
     * Inserts the rows in params after coercing each value to its column type. The row maps are
     * modified in place, so the caller sees the converted values.
     */
    public static Map<String, Object> create(EPDMCUDRequest request, long CUDid, List<Map<String, Object>> params) {

        long t = System.currentTimeMillis();
        String status = request.status();
        try {

            ValidityResult result = validity(request);

            Long modelId = EpdmDatamodelEnum.id.getLong(result.getModelObject());

            QFilter qFilter = new QFilter(EpdmDmPresetEnum.mainmodel.name(), "=", modelId);
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(EpdmDmPresetEnum.getFormId(),
                    EpdmDmPresetEnum.get().selectFields(), new QFilter[]{qFilter});

            //凭证、余额、现金流需要支持fid新增
            if (isNeedAddFidField(modelId)) {
                //增加fid字段映射
                DynamicObject fidDy = dynamicObjects.addNew();
                fidDy.set("field", "fid");
                fidDy.set("datatype", "long");
            }

            // 字段类型映射，时间类字段统一按DATETIME处理
            Map<String, DataModelFieldDataTypeEnum> typeMap = new HashMap<>(dynamicObjects.size());
            for (DynamicObject dy : dynamicObjects) {
                DataModelFieldDataTypeEnum type = DataModelFieldDataTypeEnum
                        .getBy(dy.getString("datatype"));
                if (type == DataModelFieldDataTypeEnum.DATETIME || type == DataModelFieldDataTypeEnum.DATE
                        || type == DataModelFieldDataTypeEnum.TIME || type == DataModelFieldDataTypeEnum.TIMESTAMP
                        || type == DataModelFieldDataTypeEnum.TIME_WITH_TIMEZONE
                        || type == DataModelFieldDataTypeEnum.TIMESTAMP_WITH_TIMEZONE) {
                    type = DataModelFieldDataTypeEnum.DATETIME;
                }
                // If two preset rows share a field name, the later row's type wins.
                typeMap.put(dy.getString("field"), type);
            }

            // With no preset fields, the rows pass to the wrapper unconverted.
            if (!typeMap.isEmpty()) {
                for (Map<String, Object> row : params) {
                    for (Map.Entry<String, DataModelFieldDataTypeEnum> entry : typeMap.entrySet()) {
                        String f = entry.getKey();
                        // Only keys already present in a row are converted; missing columns are
                        // not added with defaults.
                        if (!row.containsKey(f)) {// 不存在字段丢弃
                            continue;
                        }
                        DataModelFieldDataTypeEnum type = entry.getValue();
                        Object obj = row.get(f);
                        switch (type) {
                            // For numeric types, null becomes zero and strings are parsed, so
                            // "12.50" becomes BigDecimal 12.50. A non-numeric string throws and
                            // ends in the catch with status "2".
                            case DECIMAL:
                            case BIGDECIMAL:
                            case NUMERIC:
                                if (obj == null) {
                                    obj = BigDecimal.ZERO;
                                } else if (obj instanceof String) {
                                    obj = new BigDecimal((String) obj);
                                }
                                break;
                            case LONG:
                            case BIGINT:
                                if (obj == null) {
                                    obj = 0L;
                                } else if (obj instanceof String) {
                                    obj = Long.parseLong((String) obj);
                                }
                                break;
                            case INTEGER:
                            case INT:
                            case TINYINT:
                            case SMALLINT:
                                if (obj == null) {
                                    obj = 0;
                                } else if (obj instanceof String) {
                                    obj = Integer.parseInt((String) obj);
                                }
                                break;
                            // For DATETIME, FLOAT and DOUBLE, only strings are converted and null
                            // stays null. Types not listed in this switch keep their value
                            // unchanged.
                            case DATETIME:// 创建支持类型转换，value否则为非法时间串
                                if (obj instanceof String) {
                                    obj = D.toDate((String) obj);
                                }
                                break;
                            case FLOAT:
                                if (obj instanceof String) {
                                    obj = Float.parseFloat((String) obj);
                                }
                                break;
                            case DOUBLE:
                                if (obj instanceof String) {
                                    obj = Double.parseDouble((String) obj);
                                }
                                break;
                        }
                        row.put(f, obj);
                    }
                }
            }
            result.getDs().setDbRoute(EPDMConstant.getDBRoute());
            CUDWrapper wrapper = CUDWrapper.factory(result.getDs());
            int count = wrapper.create(result.getDs(), result.getTable(), dynamicObjects, params);

            Map<String, Object> res = new HashMap<>(2);
            res.put("count", count);
            res.put("time", System.currentTimeMillis() - t);
            return res;


        } catch (Exception e) {
            log.error(e.getMessage(), e);
            status = "2";
            // Unlike update and delete, a failure here surfaces as EpbsDBException.
            throw new EpbsDBException(e.getMessage());
        } finally {
            if (!"0".equals(request.status())) {
                updateQueryTaskStatus(CUDid, status, null, true);
            }
        }
    }

    public static Map<String, Object> delete(EPDMCUDRequest request, long CUDid) {
        long t = System.currentTimeMillis();
        String status = request.status();
        try {

            ValidityResult result = validity(request);

            EpdmWhere where = request.where();

            // 更新，未设置条件，影响数据范围过大
            if (request.getDefWhere().equalsIgnoreCase(where.getCondition())) {
                throw new KDBizException(ResManager.loadKDString("未设置更新条件，影响数据范围过大。",
                        "DataModelCURDServiceHelper_6", "epm-epml-business"));
            }

            // 目标数据源
            result.getDs().setDbRoute(EPDMConstant.getDBRoute());
            CUDWrapper wrapper = CUDWrapper.factory(result.getDs());
            // The delete needs only the where clause and the table; no field metadata is loaded.
            int count = wrapper.delete(result.getDs(), result.getTable(), where);

            Map<String, Object> res = new HashMap<>(2);
            res.put("count", count);
            res.put("time", System.currentTimeMillis() - t);
            res.put("where", where.printString());
            return res;

        } catch (Exception e) {
            log.error(e.getMessage(), e);
            status = "2";
            throw new KDBizException(e.getMessage());
        } finally {
            if (!"0".equals(request.status())) {
                updateQueryTaskStatus(CUDid, status, null, true);
            }
        }
    }

    /**
     * Resolves and checks everything a write needs, in order: the model, its resource type, the
     * data source and the table name. It throws a KDBizException at the first check that fails,
     * and as a side effect sets the request's Oracle-like flag.
     */
    public static ValidityResult validity(EPDMCUDRequest request) {
        ValidityResult res = new ValidityResult();


        String modelNumber = request.getModel();
        // The request's model value is used as an id, converted with D.l, even though it is read
        // into modelNumber.
        QFilter qFilter = new QFilter("id", "=", D.l(modelNumber));
        String selectFields = EpdmDatamodelEnum.id + "," + EpdmDatamodelEnum.number + "," + EpdmDatamodelEnum.type + "," + EpdmDatamodelEnum.table;
        DynamicObject modelObject = QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(), selectFields, new QFilter[]{qFilter});
        if (modelObject == null) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("不存在ID为%1$s的数据模型。", "DataModelCURDServiceHelper_7",
                            "epm-epml-business"), modelNumber));
        }
        res.setModelObject(modelObject);


        String type = EpdmDatamodelEnum.type.getString(modelObject);
        // Only models whose type equals the DataTable number, compared case-insensitively, accept
        // writes.
        if (!ResourceTypeEnum.DataTable.getNumber().equalsIgnoreCase(type)) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("数据模型“%1$s”（%2$s）不支持写入数据。", "DataModelCURDServiceHelper_8",
                            "epm-epml-business"), modelObject.get("number"), type));
        }

        String linkNumber = request.getLink();
        // When the request names no link, the model's default database link from EPDMConstant is
        // used.
        if (StringUtils.isEmpty(linkNumber)) {
            linkNumber = EPDMConstant.getDatabaseLink(modelObject.getLong("id"));
        }

        DynamicObject cfg = MainModelServiceHelper.getLink(linkNumber);
        String dbRoute = request.getDbRoute();
        if (StringUtils.isEmpty(dbRoute)) {// 默认数据源
            dbRoute = EPDMConstant.getDBRoute().getRouteKey();
        }

        AbsDataSource ds;
        // The link's own data source is used when the link config exists and either a link name is
        // present or the route differs from the DW route. Otherwise the route is resolved through
        // EpbsDataSourceFactory.
        if (null != cfg && (!StringUtils.isEmpty(linkNumber) || !dbRoute.equalsIgnoreCase(EPDMConstant.getDWRoute()))) {
            ds = DbQueryUtils.getDataSource(cfg, dbRoute);
        } else {
            ds = EpbsDataSourceFactory.getDataSource(dbRoute, true);
        }

        if (null == ds) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("数据源“%1$s”（%2$s），获取数据链接失败。", "DataModelCURDServiceHelper_9",
                            "epm-epml-business"), linkNumber, dbRoute));
        }
        res.setDs(ds);
        // The request is told whether the chosen data source's type name matches ORACLE.
        request.setOraLike(DBTypeEnum.ORACLE.name().equalsIgnoreCase(ds.getType().name()));


        String table = EpdmDatamodelEnum.table.getString(modelObject);
        // An empty table name means the model has no physical table to write to.
        if (StringUtils.isEmpty(table)) {
            throw new KDBizException(ResManager.loadKDString("模型对应的表名为空，请检查该模型是否成功建表。", "DataModelCURDServiceHelper_10",
                    "epm-epml-business"));
        }
        res.setTable(table);

        return res;
    }

    /**
     * Runs pre-built batches against the model's table. It has no CUDid, so no task status is
     * recorded, and the result holds only the elapsed time.
     */
    public static Map<String, Object> updateMutl(EPDMCUDRequest request, List<BatchEntity> batchs) {
        long t = System.currentTimeMillis();
        try {

            ValidityResult result = validity(request);

            // 目标数据源
            result.getDs().setDbRoute(EPDMConstant.getDBRoute());
            CUDWrapper wrapper = CUDWrapper.factory(result.getDs());
            wrapper.executeBatch(result.getDs(), batchs, result.getTable());

            Map<String, Object> res = new HashMap<>(2);
            res.put("time", System.currentTimeMillis() - t);
            return res;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Carries what validity resolved to the write methods: the model row (id, number, type,
     * table), the data source and the table name. It is filled only by validity, in that order.
     */
    public static class ValidityResult {

        private DynamicObject modelObject;
        private AbsDataSource ds;
        private String table;

        public DynamicObject getModelObject() {
            return modelObject;
        }

        public void setModelObject(DynamicObject modelObject) {
            this.modelObject = modelObject;
        }

        public AbsDataSource getDs() {
            return ds;
        }

        public void setDs(AbsDataSource ds) {
            this.ds = ds;
        }

        public String getTable() {
            return table;
        }

        public void setTable(String table) {
            this.table = table;
        }
    }

    /**
     * True only for the voucher, balance and cashflow preset model ids. Long.equals is used, so a
     * null id yields false.
     */
    private static boolean isNeedAddFidField(Long id) {

        if (DataModelPresetEnum.T_EPM_VOUCHER.getId().equals(id)
                || DataModelPresetEnum.T_EPM_BALANCE.getId().equals(id)
                || DataModelPresetEnum.T_EPM_CASHFLOW.getId().equals(id)) {
            return true;
        }
        return false;
    }
}
