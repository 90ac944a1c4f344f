/*
 * Opens trace pages for data models and supplies the data and filters those pages need.
 * openTracePage resolves the source data model in one of two ways: directly by model number, or
 * through an ETL task and its column mappings. It then turns the incoming field values into a
 * source-field filter map and picks a page: balance list, voucher trace form, entity list, or the
 * generic trace list. It passes the model id, link and filter map to that page as custom
 * parameters, under the EPDM_DATAMODEL_* keys. The page side calls the remaining helpers to read
 * those parameters back, query model rows page by page, build list columns and filters, export
 * rows to Excel, and widen year-to-date period filters into month lists.
 */
package kd.epm.epdm.business.trace;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.list.ListColumnAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.mservice.EPDMDataRequest;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epbs.common.excelimport.POIUtils;
import kd.epm.epbs.common.form.CustomizedFormBuilder;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.util.BillListUtil;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epdm.business.analytics.QueryDesignerControlHelper;
import kd.epm.epdm.business.analytics.QueryResultHelper;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.etl.helper.EtlDataViewHelper;
import kd.epm.epdm.business.etl.helper.MainModelServiceHelper;
import kd.epm.epdm.common.entity.EPDMDataModelPreset;
import kd.epm.epdm.common.util.IDataModelUtils;

/**
 * Stateless helper; every member is static and no instance state is kept.
 */
public class TraceDataHelper {

    private static final Log log = LogFactory.getLog(TraceDataHelper.class);

    /**
     * The EPDM_DATAMODEL_* constants are the custom-parameter keys that openTracePage writes and
     * the opened trace page reads back.
     */
    public static final String EPDM_DATAMODEL_ID = "epdm_datamodel_id";

    public static final String EPDM_DATAMODEL_FIELDVALUE = "epdm_datamodel_fieldvalue";

    public static final String EPDM_DATAMODEL_TRACE = "epdm_datamodel_trace";

    public static final String EPDM_DATAMODEL_LINKSRC = "epdm_datamodel_linksrc";

    public static final String EPDM_DATAMODEL_ERRORMSG = "epdm_datamodel_errormsg";

    /**
     * Property name that getNullResultView fills with each placeholder row's running index.
     */
    public static final String ListIndex = "id";

    /**
     * 追溯页面标识
     */
    public static final String TraceCommonPage = "epdm_trace_common";

    public static final String ListEntityNumber = "epdm_trace_entity";


    /**
     * Upper bound on rows fetched by exportData in its single request.
     */
    private static final int exportRowMax = 100000; //单次数量限制

    /**
     * 数据追溯
     * @param plugin {@link AbstractFormPlugin }
     * @param etlTaskId etl任务内码
     * @param etlTaskNumber etl任务编码
     * @param srcDatamodelNumber  数据源模型编码
     * @param tarFields 引用的列
     */
    public static void openTracePage(AbstractFormPlugin plugin, Long etlTaskId, String etlTaskNumber, String srcDatamodelNumber,
                                     Map<String, Object> tarFields) {
        // These start empty or null and are filled by whichever lookup branch succeeds; a failed
        // lookup leaves srcDatamodelId null and sets errorMsg instead.
        Long srcDatamodelId = null;
        Map<String, Object> srcFieldMap = new HashMap<>(8);
        // Collects source field captions as a side output of getSrcFieldMap; nothing later in this
        // method reads it.
        Map<String, String> srcFieldNameMap = new HashMap<>(null != tarFields ? tarFields.size() : 0);
        String linksrc = null;
        DynamicObject etlTask = null;
        String errorMsg = null;
        // With no task number and no task id, the source model is looked up directly by number.
        // Otherwise the ETL task decides the model, the link and the field mapping.
        if (StringUtils.isEmpty(etlTaskNumber) && IDUtils.isNull(etlTaskId)) {
            List<Object> pkids = QueryServiceHelper.queryPrimaryKeys("epdm_dm", new QFilter("number", "=", srcDatamodelNumber).toArray(), null, 1);
            if (CollectionUtils.isEmpty(pkids)) {
                errorMsg = String.format(ResManager.loadKDString("数据模型(%s)不存在。", "TraceDataHelper_1", "epm-epml-business"), srcDatamodelNumber);
            } else {
                srcDatamodelId = (Long) pkids.get(0);
                // Uses the model's own database link when one is configured, else the number of
                // the main model's link.
                linksrc = EPDMConstant.getDatabaseLink(srcDatamodelId);
                if (StringUtils.isEmpty(linksrc)) {
                    linksrc = MainModelServiceHelper.getLink(null).getString("number");
                }
                DynamicObject srcDatamodelDyn = TraceDataHelper.getSrcDatamodel(srcDatamodelId);
                // Entity-type models keep the caller's field names as they are; other models keep
                // only fields the model defines that carry a non-empty value.
                srcFieldMap = TraceDataHelper.isEntity(srcDatamodelDyn) ? tarFields : getSrcFieldMap(tarFields, srcDatamodelId, srcFieldNameMap);
            }
        } else {
            etlTask = getEtlTaskInfo(etlTaskId, etlTaskNumber, null);
            // A task without a source model is treated like a missing task, and the task number is
            // reported in the message.
            if (null == etlTask || null == etlTask.get("datamodesrc")) {
                errorMsg = String.format(ResManager.loadKDString("采集任务(%s)或源数据模型不存在。", "TraceDataHelper_2", "epm-epml-business"), etlTaskNumber);
            } else {
                srcDatamodelId = (Long) etlTask.getDynamicObject("datamodesrc").getPkValue();
                linksrc = etlTask.getDynamicObject("linksrc").getString("number");
                // Here the caller's keys are target columns; the mapping rewrites them to the
                // task's source columns.
                srcFieldMap = getSrcFieldMap(tarFields, etlTask, srcFieldNameMap);
            }
        }
        if (MapUtils.isNotEmpty(srcFieldMap)) {
            // Keys are lower-cased so lookups do not depend on case. Two keys that differ only in
            // case, such as "Acct" and "ACCT", collide, and Collectors.toMap then throws
            // IllegalStateException.
            srcFieldMap = srcFieldMap.entrySet().stream().collect(Collectors.toMap(f -> f.getKey().toLowerCase(Locale.ENGLISH), f -> f.getValue()));
        } else if (StringUtils.isEmpty(errorMsg)) {
            errorMsg = ResManager.loadKDString("暂不支持全表查询，请配置过滤条件。", "TraceDataHelper_3", "epm-epml-business");
        }

        Map<String, Object> params = new HashMap<>(8);

        // Stored as the string "true" because isTrace parses it back with Boolean.parseBoolean.
        params.put(EPDM_DATAMODEL_TRACE, Boolean.TRUE.toString());
        params.put(EPDM_DATAMODEL_ID, srcDatamodelId);
        params.put(EPDM_DATAMODEL_FIELDVALUE, srcFieldMap);
        params.put(EPDM_DATAMODEL_LINKSRC, linksrc);

        String caption = ResManager.loadKDString("标准追溯页面", "TraceDataHelper_4", "epm-epml-business");
        FormShowParameter showParameter = null;

        // Any error routes to the generic page, which gets the message through the errormsg
        // parameter.
        if (StringUtils.isNotEmpty(errorMsg)) {
            params.put("epdm_datamodel_errormsg", errorMsg);
            showParameter = setTraceCommonPage();
        } else {
            // Served from the per-thread cache when the direct-lookup branch already loaded this
            // id.
            DynamicObject srcDatamodelDyn = TraceDataHelper.getSrcDatamodel(srcDatamodelId);

            // The preset balance model opens the standard balance list, filtered by matching the
            // field map against the balance entity's property aliases.
            if (DataModelPresetEnum.T_EPM_BALANCE.getId().equals(srcDatamodelId)) {
                caption = ResManager.loadKDString("余额追溯页面", "TraceDataHelper_5", "epm-epml-business");
                List<QFilter> qFilters = Lists.newArrayList(getTraceDataQfilter(srcFieldMap, "epdm_balance"));
                showParameter = FormOpener.buildBaseList(plugin, "epdm_balance", null, "100%", "100%", qFilters, null);
            } else if (DataModelPresetEnum.T_EPM_VOUCHER.getId().equals(srcDatamodelId)) {
                caption = ResManager.loadKDString("凭证追溯页面", "TraceDataHelper_6", "epm-epml-business");
                showParameter = new FormShowParameter();
                showParameter.setFormId("epdm_vouchertrace");
                // The voucher trace form receives its filter as the custom param "filter" with
                // value 0L, plus the shared params.
                params.put("filter", 0L);
            } else if (isEntity(srcDatamodelDyn) && checkEntity(srcDatamodelDyn, params)) {
                showParameter = setTraceEntityPage(plugin, srcFieldMap, srcDatamodelDyn.getString("number"));
                caption = srcDatamodelDyn.getString("name");
            } else {
                showParameter = setTraceCommonPage();
            }
        }
        plugin.getView().setFormTitle(new LocaleString(caption));

        // The same params go to whichever page was chosen; the page is embedded in the flexpanelap
        // container and reports back to this plugin when closed.
        showParameter.getCustomParams().putAll(params);
        showParameter.getOpenStyle().setTargetKey("flexpanelap");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, "flexpanelap"));
        showParameter.setCaption(caption);
        log.info(String.format("etlTaskId=%s,srcDatamodelNumber=%s,param=%s", etlTaskId, srcDatamodelNumber, srcFieldMap));

//        追溯筛选项显示
        Label labeltitle = plugin.getControl("labeltitle");
        labeltitle.setText(caption);
        // Hides controls labelap1 through labelapN, where N is the item count of the filter panel.
        // For example, 3 items hide labelap1, labelap2 and labelap3.
        int max = (int) ((Container) plugin.getControl("flexpanelap_filter")).getItems().size();
        for (int j = 1; j <= max; j++) {
            plugin.getView().setVisible(false, "labelap" + j);
        }
        plugin.getView().showForm(showParameter);
    }

    /**
     * 获取通用追溯页面参数
     *
     * @return {@link FormShowParameter }
     */
    private static FormShowParameter setTraceCommonPage() {
        // The generic page is a list form whose rows use the epdm_trace_entity entity.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId(TraceCommonPage);
        showParameter.setBillFormId(ListEntityNumber);
        return showParameter;
    }

    /**
     * 根据过滤条件获取到etl任务id
     *
     * @param filter 指定查询字段过滤器
     * @return {@link Long}
     */
    public static Long getEtlTaskId(QFilter filter) {
        // Only the first matching key is fetched (limit 1); null means no task matched.
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("epdm_etl_task", filter.toArray(), null, 1);
        if (CollectionUtils.isEmpty(ids)) {
            return null;
        }
        return (Long) ids.get(0);
    }

    /**
     * 获取数据源模型字段和值
     *
     * @param tarFields 目标字段和值
     * @param dataModelId 数据源模型
     *
     * @param srcFieldNameMap 源字段-名称
     * @return {@link Map}<{@link String}, {@link Object}>
     */
    public static Map<String, Object> getSrcFieldMap(Map<String, Object> tarFields, Long dataModelId, Map<String, String> srcFieldNameMap) {
        // A null input yields null rather than an empty map; openTracePage then reports the
        // no-filter error.
        if (null == tarFields) {
            return null;
        }

        Map<String, Object> srcFieldMap = new HashMap<>(tarFields.size());
        // Walks the model's own field list and looks up the caller's value under the same field
        // name. Caller keys the model does not define are dropped.
        JSONArray fieldMappings = DataModelServiceHelper.get().getDataModelFields(dataModelId);
        for (Object o : fieldMappings) {
            JSONObject fieldMapping = (JSONObject) o;

            String srcField = fieldMapping.getString("field");
            String name = fieldMapping.getString("label");
            Object value = tarFields.get(srcField);
            // isNotEmpty also strips null and blank elements from collection values in place, so
            // the caller's collections are modified.
            if (null != value && isNotEmpty(value)) {
                srcFieldMap.put(srcField, value);
                srcFieldNameMap.put(srcField, name);
            }
        }
        return srcFieldMap;
    }

    /**
     * 获取数据源模型字段和值
     *
     * @param tarFields 目标字段和值
     * @param etlTask etl任务
     * @param srcFieldNameMap 源字段-名称
     * @return {@link Map}<{@link String}, {@link Object}>
     */
    public static Map<String, Object> getSrcFieldMap(Map<String, Object> tarFields, DynamicObject etlTask, Map<String, String> srcFieldNameMap) {
        if (null == tarFields) {
            return null;
        }
        Map<String, Object> srcFieldMap = new HashMap<>(tarFields.size());
        // Values are looked up by target column and stored under the source column. If two mapping
        // rows share a source column, the later row's value wins.
        DynamicObjectCollection fieldMappings = etlTask.getDynamicObjectCollection("mapping_entries");
        for (DynamicObject fieldMapping : fieldMappings) {

            String tarField = fieldMapping.getString("tar_column");
            String srcField = fieldMapping.getString("src_column");
            String srcDesc = fieldMapping.getString("src_desc");
            Object value = tarFields.get(tarField);

            // 过滤掉为空的字段
            if (null != value && StringUtils.isNotEmpty(srcField) && isNotEmpty(value)) {
                srcFieldMap.put(srcField, value);
                // The caption falls back to the column name when the mapping has no description.
                srcFieldNameMap.put(srcField, StringUtils.isNotEmpty(srcDesc) ? srcDesc : srcField);
            }
        }
        return srcFieldMap;
    }

    /**
     * 经过过滤条件获取到etl任务
     *
     * @param etlTaskId     etlID
     * @param etlTaskNumber etl编码
     * @param tarDatamodelNumber  目标数据模型
     * @return {@link DynamicObject }
     */
    public static DynamicObject getEtlTaskInfo(Long etlTaskId, String etlTaskNumber, String tarDatamodelNumber) {
        // The non-zero source-model condition applies only to the lookup by number. A given task
        // id is loaded directly without that check.
        QFilter filter = new QFilter("datamodesrc", "!=", 0L);
        if (IDUtils.isNull(etlTaskId) && StringUtils.isNotEmpty(etlTaskNumber)) {
            filter.and("number", "=", etlTaskNumber);
            etlTaskId = getEtlTaskId(filter);
        }
        if (IDUtils.isNull(etlTaskId)) {
            return null;
        }
        DynamicObject etlTask = BusinessDataServiceHelper.loadSingle(etlTaskId, "epdm_etl_task");
        return etlTask;
    }

    /**
     * 获取源数据模型数据
     *
     * @param dataModelId 数据模型ID
     * @param linksrc 链接Src
     * @param tarFields  目标字段
     * @param start 开始
     * @param limit 限制
     * @return {@link List}<{@link Map}<{@link String}, {@link Object}>>
     */
    public static EPDMDataResponse<List<Map<String, Object>>> getDataModelData(
            Long dataModelId,
            String linksrc,
            Map<String, Object> tarFields,
            int start,
            int limit) {
        // Throws instead of querying, so callers cannot request an unfiltered page.
        if (MapUtils.isEmpty(tarFields)) {
            throw new KDBizException(ResManager.loadKDString("暂不支持全表查询，请配置过滤条件。", "TraceDataHelper_3", "epm-epml-business"));
        }

        List<EPDMFilter> filters = Lists.newArrayList();
        for (Map.Entry<String, Object> entry : tarFields.entrySet()) {
            // Collection values become an "in" condition and every other value becomes an
            // equality.
            if (entry.getValue() instanceof Collection) {
                filters.add(new EPDMFilter(entry.getKey(), "in", entry.getValue()));
            } else {
                filters.add(new EPDMFilter(entry.getKey(), "=", entry.getValue()));
            }
        }
        // Converts a row offset to a 1-based page. For example, start 200 and limit 50 give page
        // 5, and start 75 and limit 50 give page 2. A non-zero start with limit 0 throws
        // ArithmeticException.
        int page = start == 0 ? 1 : ((start / limit) + 1);

        EPDMDataRequest request = new EPDMDataRequest();
        request.setApp("epdm");
        request.setModel(IDUtils.toString(dataModelId));
        request.setLink(linksrc);
        request.setSize(limit);
        request.setPage(page);
        request.setGotopage(true);
        request.setFilters(filters);
        request.setCache("N");
        return QueryDesignerControlHelper.query(request, false);
    }


    /**
     * 获取ListColumn
     *
     * @param datamodelId     datamodel id
     * @return
     */
    public static List<IListColumn> createTraceListColumn(Long datamodelId) {

        // A null id gives an empty immutable list, so callers need not check for null.
        if (IDUtils.isNull(datamodelId)) {
            return Collections.emptyList();
        }

        JSONArray jsonArray = DataModelServiceHelper.get().getDataModelFields(datamodelId);
        List<IListColumn> columns = new ArrayList<>(jsonArray.size());

        for (Object object : jsonArray) {
            JSONObject field = (JSONObject) object;
            // One text column per model field, keyed by the field name and captioned with its
            // label. exportData relies on these keys and captions for its sheet headers.
            columns.add(BillListUtil.createDynamicTextListColumn(field.getString("field"), field.getString("label")));
        }
        return columns;

    }

    /**
     * 获取已填入表字段但是字段值为null的集合
     * @param start         起始值
     * @param limit         批量值
     * @param size          总长度
     * @return
     */
    public static DynamicObjectCollection getNullResultView(int start, int limit, int size) {
        // Builds size blank rows whose ids run from start. For example, start 20 and size 3 give
        // ids 20, 21 and 22.
        List<DynamicObject> rs = new ArrayList<>(size);
        DynamicObject dy;
        for (int i = 0; i < size; i++) {
            dy = BusinessDataServiceHelper.newDynamicObject("epdm_trace_entity");
            dy.set(ListIndex, start + i);
            rs.add(dy);
        }
        DynamicObjectCollection list;
        if (rs.isEmpty()) {
            // With no rows, a throwaway object still supplies the entity type the collection
            // needs.
            dy = BusinessDataServiceHelper.newDynamicObject("epdm_trace_entity");
            list = new DynamicObjectCollection(dy.getDynamicObjectType(), dy, rs);
        } else {
            list = new DynamicObjectCollection(rs.get(0).getDynamicObjectType(), rs.get(0), rs);
        }
        return list;
    }


    /**
     * 追溯数据获取过滤条件
     *
     * @param traceFieldValue 字段值
     * @param entityNumber    元数据编码
     * @return {@link QFilter }
     */
    public static QFilter getTraceDataQfilter(Map<String, Object> traceFieldValue, String entityNumber) {
        // Returned whenever no condition can be built, so callers always get a non-null filter.
        QFilter defQfilter = new QFilter("id", "=", 0);
        if (null == traceFieldValue || MapUtils.isEmpty(traceFieldValue)) {
            return defQfilter;
        }
        DataEntityPropertyCollection properties = BusinessDataServiceHelper.newDynamicObject(entityNumber).getDynamicObjectType().getProperties();
        // Maps each property alias to its property name; if aliases repeat, the first property
        // wins.
        Map<String, String> propMap = properties.stream().collect(Collectors.toMap(e -> e.getAlias(), e -> e.getName(), (k1, k2) -> k1));

        QFilter filter = null;
        for (Map.Entry<String, Object> entry : traceFieldValue.entrySet()) {
            String propKey = propMap.get(entry.getKey());
            // Keys that match no alias on the entity are skipped rather than failing.
            if (StringUtils.isEmpty(propKey)) {
                continue;
            }
            if (null == filter) {
                // "in" is used for every value, single or collection; the first usable key starts
                // the filter and the rest are ANDed onto it.
                filter = new QFilter(propKey, "in", entry.getValue());
                continue;
            }
            filter.and(propKey, "in", entry.getValue());
        }
        if (null == filter) {
            filter = defQfilter;
        }
        return filter;
    }

    /**
     * 追溯数据获取过滤条件
     *
     * @param traceFieldValue 字段值
     * @param entityNumber    元数据编码
     * @return {@link QFilter }
     */
    public static QFilter getEntityTraceDataQfilter(Map<String, Object> traceFieldValue, String entityNumber) {
        QFilter defQfilter = new QFilter("id", "=", 0);
        if (null == traceFieldValue || MapUtils.isEmpty(traceFieldValue)) {
            return defQfilter;
        }
        QFilter filter = null;
        for (Map.Entry<String, Object> entry : traceFieldValue.entrySet()) {
            // Unlike getTraceDataQfilter, keys are used directly as property names with no alias
            // lookup.
            String propKey = entry.getKey();
            if (null == filter) {
                filter = new QFilter(propKey, "in", entry.getValue());
                continue;
            }
            filter.and(propKey, "in", entry.getValue());
        }
        if (null == filter) {
            filter = defQfilter;
        }
        return filter;
    }

    /**
     * 导出数据
     *
     * @param formView  表单视图
     * @param srcDatamodel     数据源模型
     * @param Linksrc   链接的源
     * @param fieldValue 字段值
     * @param total     导出的长度
     */
    public static void exportData(IFormView formView, DynamicObject srcDatamodel, String Linksrc, Map<String, Object> fieldValue, int total) {
        // An empty result gets a user tip; a missing model returns silently.
        if (total == 0) {
            formView.showTipNotification(ResManager.loadKDString("查询结果集为空。", "TraceDataHelper_7", "epm-epml-business"));
            return;
        }
        if (null == srcDatamodel) {
            return;
        }

        Long datamodelId = (Long) srcDatamodel.getPkValue();
        String number = srcDatamodel.getString("number");
        String name = srcDatamodel.getString("name");
        List<IListColumn> columnList = createTraceListColumn(datamodelId);
        // Header keys come from the column controls and captions from their locale text, both in
        // model field order.
        List<String> headers = columnList.stream().map(e -> ((Control) e).getKey()).collect(Collectors.toList());
        List<String> headerNames = columnList.stream().map(e -> e.getCaption().getLocaleValue()).collect(Collectors.toList());
        // Fetches one page from offset 0 capped at exportRowMax. For example, a total of 250000
        // exports only the first 100000 rows.
        EPDMDataResponse<List<Map<String, Object>>> response = getDataModelData(datamodelId, Linksrc, fieldValue, 0, Math.min(total, exportRowMax));
        POIUtils.downloadFile(formView,
                QueryResultHelper.buildExcelSheet(headers,
                        (List) response.getData(),
                        number,
                        name,
                        headerNames,
                        null));
    }

    /**
     * 是否为追溯进入的导出
     * @param formView
     * @return
     */
    public static boolean isTrace(IFormView formView) {
        // A missing parameter parses as false, so forms not opened by openTracePage are not
        // treated as trace.
        boolean isTrace = Boolean.parseBoolean((String) formView.getFormShowParameter().getCustomParam(EPDM_DATAMODEL_TRACE));
        return isTrace;
    }

    private static boolean isNotEmpty(Object value) {
        // Blank strings and collections left empty after cleaning count as empty. Other values,
        // including null, count as non-empty, so callers check null themselves.
        if (value instanceof String && StringUtils.isEmpty((String) value)) {
            return false;
        }
        if (value instanceof Collection) {
            Collection col = (Collection) value;
            col.removeIf(e -> e == null);
            col.removeIf(e -> e instanceof String && StringUtils.isEmpty((String) e));
            if (CollectionUtils.isEmpty(col)) {
                return false;
            }

        }
        return true;
    }


    public static void addPeriodWhenTd(Set<String> dataField, Long etlTaskId, String etlTaskNumber, String tarDatamodelNumber, Map<String, Object> tarFields) {

        if (CollectionUtils.isEmpty(dataField)) {
            return;
        }


        // 如果参数设置中没有这个字段的配置，就不处理
        if (!StringUtils.isNotEmpty(etlTaskNumber) && !IDUtils.isNotNull(etlTaskId)) {
            Set<String> periodSet = getPeriodSet();
            // removeAll returns true when at least one requested field appears in the configured
            // year-to-date set. The set is a fresh copy, so emptying it is harmless.
            if (periodSet.removeAll(dataField)) {
            } else {
                return;
            }

        } else {
            return;
        }

        //查询目标模型  存在源数据模型是本年累计情况下
        List<Object> pkids = QueryServiceHelper.queryPrimaryKeys("epdm_dm", new QFilter("number", "=", tarDatamodelNumber).toArray(), null, 1);
        if (CollectionUtils.isEmpty(pkids)) {
            return;
        }
        Long srcDatamodelId = (Long) pkids.get(0);
        // 当为余额表，且字段为本年累计配置的年份字段时
        if (DataModelPresetEnum.T_EPM_BALANCE.getId().equals(srcDatamodelId)) {
            Multimap<String, EPDMDataModelPreset> preset = DataModelPresetHelper.queryPresetByFilter(qFilter -> qFilter.and("datamodel", "=", srcDatamodelId));
            Collection<EPDMDataModelPreset> title = preset.get("Title");
            // Among the balance model's "Title" presets, the period fields are those referencing
            // bd_period or epml_period.
            List<String> periodFields = title.stream().filter(e -> e.getRef().equals("bd_period") || e.getRef().equals("epml_period")).map(e -> e.getField()).collect(Collectors.toList());

            addPeriodWhenTdByFields(periodFields, tarFields);

        }

    }

    protected static Set<String> getPeriodSet() {
        Set<String> periodSet = new HashSet<>(16);
        // The setting is a ";"-separated field list. For example, "fperiod;fyear" gives {fperiod,
        // fyear}. A missing setting gives an empty set, so addPeriodWhenTd returns.
        String periodStr = ParamSettingServiceHelper.getString(0L, "DIDeclareYTDfield");
        if (periodStr != null) {
            periodSet = Arrays.stream(periodStr.split(";")).collect(Collectors.toSet());
        }
        return periodSet;
    }

    /**
     * 添加本年累计的字段值
     *
     * @param periodFields 期间字段
     * @param tarFields 目标字段
     */
    protected static void addPeriodWhenTdByFields(List<String> periodFields,  Map<String, Object> tarFields) {
        // When no period field is configured, "fperiod" is used.
        if (CollectionUtils.isEmpty(periodFields)) {
            periodFields = new ArrayList<>(16);
            periodFields.add("fperiod");
        }
        for (String periodField : periodFields) {
            if (tarFields.containsKey(periodField)) {
                Object res = tarFields.get(periodField);
                // Only collection values are widened; a single value is left unchanged.
                if (res instanceof Collection) {
                    Collection col = (Collection) res;
                    List<String> previousMonths = getPreviousMonths(col);
                    tarFields.put(periodField, previousMonths);

                }
            }
        }
    }

    /**
     * 获取所在年份一月至目标月份的所有月份
     *
     * @param inputList 输入列表
     * @return {@link List<String> }
     */
    public static List<String> getPreviousMonths(Collection<String> inputList) {
        // Expands each yyyyMM value to every month from January of its year through that month.
        // For example, ["202403"] gives 202401, 202402, 202403. Results from several inputs are
        // concatenated with repeats kept: ["202402","202403"] yields five entries. Values that
        // cannot be parsed are skipped.
        List<String> result = new ArrayList<>();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMM");

        for (String str : inputList) {
            try {
                // 将字符串解析为YearMonth对象，这里假设输入的格式是yyyyMM
                YearMonth targetMonth = YearMonth.parse(str, formatter);

                // 获取目标月份所在年份的第一个月
                YearMonth firstMonthOfYear = YearMonth.of(targetMonth.getYear(), 1);

                // 遍历从年的第一个月到目标月的所有月份
                while (!firstMonthOfYear.isAfter(targetMonth)) {
                    result.add(firstMonthOfYear.format(formatter));
                    firstMonthOfYear = firstMonthOfYear.plusMonths(1);
                }
            } catch (DateTimeParseException e) {
                // 忽略无法解析的元素
            }
        }
       return result;
    }




    /**
     * 是否为实体
     *
     * @param srcDatamodelDyn 数据源模型
     * @return boolean
     */
    public static boolean isEntity(DynamicObject srcDatamodelDyn) {
        boolean isEntity = EtlDataViewHelper.isEntity(srcDatamodelDyn);
        // Requires both the ETL view check and an existing entity entry for the model number.
        return isEntity && IDataModelUtils.entryExists(srcDatamodelDyn.getString("number"));
    }


    /**
     * 检查实体
     *
     * @param srcDatamodelDyn 数据源模型
     * @param params          要塞外的参数
     * @return boolean
     */
    public static boolean checkEntity(DynamicObject srcDatamodelDyn, Map<String, Object> params) {
        // Delegates using the model number as the entity id.
        return checkEntity(srcDatamodelDyn.getString("number"), params);
    }

    /**
     * 检查实体元数据是否绑定表并设置了列表字段
     *
     * @param entityId 实体ID
     * @param params   要塞外的参数
     * @return boolean
     */
    public static boolean checkEntity(String entityId, Map<String, Object> params) {
        String errorMsg = null;
        CustomizedFormBuilder builder = CustomizedFormBuilder.loadFormModelMeta(entityId);
        // The table-binding check comes first; the list-column check only reports when the entity
        // is bound to a table.
        if (StringUtils.isEmpty(builder.getTableName())) {
            errorMsg = String.format(ResManager.loadKDString("实体（%s）元数据未绑定表。", "TraceDataHelper_8", "epm-epml-business"), entityId);
        }
        List<ControlAp<?>> cols = builder.getListColumnAp();
        // "fseq" is excluded, so an entity whose only list column is fseq counts as having no list
        // fields.
        Set<String> listColumnSet = null != cols ? cols.stream().filter(b -> !((ListColumnAp) b).getListFieldId().equals("fseq")).map(s -> ((ListColumnAp) s).getListFieldId()).collect(Collectors.toSet())
                : Collections.emptySet();
        if (StringUtils.isEmpty(errorMsg) && CollectionUtils.isEmpty(listColumnSet)) {
            errorMsg = String.format(ResManager.loadKDString("实体（%s）元数据未设置列表字段。", "TraceDataHelper_9", "epm-epml-business"), entityId);
        }
        // Always writes the key, null on success, which replaces any earlier message stored in
        // params.
        params.put(EPDM_DATAMODEL_ERRORMSG, errorMsg);
        return StringUtils.isEmpty(errorMsg);
    }

    public static DynamicObject getSrcDatamodel(Long srcDatamodelId) {
        // Cached per thread under a key built from the id, so repeated calls in one request load
        // the model once.
        return (DynamicObject) ThreadCache.get("getSrcDatamodel_" + srcDatamodelId, () -> {
            DynamicObject srcDatamodelDyn = BusinessDataServiceHelper.loadSingle("epdm_dm", new QFilter("id", "=", srcDatamodelId).toArray());
            return srcDatamodelDyn;
        });
    }

    /**
     * 配置实体追溯页面信息
     *
     * @param srcFieldMap 来源字段地图
     * @param entityId    实体ID
     * @return {@link FormShowParameter }
     */
    public static FormShowParameter setTraceEntityPage(AbstractFormPlugin plugin, Map<String, Object> srcFieldMap, String entityId) {
        // Builds the list filter from the raw field names, and hides the calling view's
        // "flextitle" control as a side effect.
        QFilter filter = getEntityTraceDataQfilter(srcFieldMap, entityId);
        ListShowParameter showParameter = FormOpener.buildBaseList(plugin, entityId, null, "100%", "100%", Lists.newArrayList(filter), null);
        plugin.getView().setVisible(false, "flextitle");
        return showParameter;
    }

}
