/*
 * Supports a query designer for data-model analyses. It keeps per-user drafts and per-page
 * temporary analyses, turns a stored analysis (field rows plus JSON filter, order and group
 * columns) into an EPDMDataRequest, and runs it against either the data-model service or a
 * multidimensional business model. Result columns are then renamed to field labels. Form callbacks
 * and saveDraft write designer entries into an analysis object, and buildQueryRequest parses that
 * object back, so the JSON shapes saveDraft writes are the ones the query path expects. A shared
 * cache holds page- or user-scoped analyses and export sessions, while a local memory cache holds
 * counts, result pages and loaded analyses and is cleared wholesale by rmAnalysisCache.
 */
package kd.epm.epdm.business.analytics;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.algo.Row;
import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.id.ID;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.datamodel.DataModelHelper;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.BizDataModelResponse;
import kd.epm.epbs.business.mservice.BizResultDataSet;
import kd.epm.epbs.business.mservice.EPDMDataRequest;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.mservice.EPDMGroup;
import kd.epm.epbs.business.mservice.EPDMOrder;
import kd.epm.epbs.business.mservice.helper.BizModelQueryServiceHelper;
import kd.epm.epbs.business.permission.bean.PermQfilterResult;
import kd.epm.epbs.business.permission.data.context.BizTreeListPermContext;
import kd.epm.epbs.business.permission.data.helper.BizDataPermHelper;
import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.cache.ICache;
import kd.epm.epbs.common.cache.factory.CacheGenFactory;
import kd.epm.epbs.common.constant.DimConstant;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.database.EpbsDataSourceFactory;
import kd.epm.epbs.common.database.ModelUtils;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.enums.DataQueryGroupActionEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.epdm.DataModelFieldDataTypeEnum;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.util.ArrayUtils;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.common.util.TXUtils;
import kd.epm.epbs.common.util.UserUtils;
import kd.epm.epdm.business.dataperm.DataModelPermHelper;
import kd.epm.epdm.business.dataperm.EpdmBizDataPermHandler;
import kd.epm.epdm.business.dataperm.context.EpdmBizTreeListPermContext;
import kd.epm.epdm.business.etl.EtlFieldSelectFormPluginHelper;
import kd.epm.epdm.business.etl.helper.EtlDataViewHelper;
import kd.epm.epdm.business.etl.helper.MainModelFieldServiceHelper;
import kd.epm.epdm.business.etl.helper.MainModelServiceHelper;
import kd.epm.epdm.business.integratedmode.DataQueryIMUtils;
import kd.epm.epdm.business.vo.FilterEntityKey;
import kd.epm.epdm.common.cache.EpdmLocalMemoryCache;
import kd.epm.epdm.common.enums.EpdmAnalysisStatusEnum;
import kd.epm.epdm.common.enums.EpdmQueryFuncsEnum;
import kd.epm.epdm.common.enums.form.EpdmAnalysisEnum;
import kd.epm.epdm.common.enums.form.EpdmAnalysisFuncEnum;
import kd.epm.epdm.common.enums.form.EpdmAnalysisInfoEnum;
import kd.epm.epdm.common.enums.form.EpdmAnalysisLogEnum;
import kd.epm.epdm.common.enums.form.EpdmAnalyticsdesignFullEnum;
import kd.epm.epdm.common.util.IDataModelUtils;
import kd.epm.epdm.common.util.MetadataUtil;

public class QueryDesignerControlHelper {

    private static Log log = LogFactory.getLog(QueryDesignerControlHelper.class);

    /**
     * Shared cache keyed by CACHE_KEY- or SS_KEY-prefixed strings; it holds page- or user-scoped
     * analyses and export session ids.
     */
    private static final ICache cache = CacheGenFactory.getCommonCache();
    /**
     * Prefix used both as the cache key and as the stored number of page-scoped temporary
     * analyses; isCacheNumber recognises numbers built with it.
     */
    private static final String CACHE_KEY = "EPDM_Q_DY_";
    /**
     * Prefix for export-session keys, scoped by page id or, when there is none, by user id.
     */
    private static final String SS_KEY = "EPDM_Q_SS_";
    /**
     * Page-cache key under which serialized list QFilters are stored; getListQFilters reads the
     * same literal.
     */
    public static final String qfilterCacheKey = "qfilter_key";
    /**
     * Settings for the local epdmCache. Static initialisers run in text order, so the static block
     * below fills this object before epdmCache is built from it.
     */
    private final static CacheConfigInfo cacheConfig = new CacheConfigInfo();

    static {
        cacheConfig.setTimeout(90);
        cacheConfig.setMaxItemSize(500);
    }

    /**
     * Local cache for counts, result pages and loaded analyses (keys "analysis_<id>"), limited to
     * 500 items with a timeout of 90; rmAnalysisCache clears all of it at once.
     */
    private static final ICache epdmCache = new EpdmLocalMemoryCache(cacheConfig);

    /**
     * True only for non-empty numbers that start with the page-scoped temporary prefix.
     */
    public static boolean isCacheNumber(String number) {
        if (StringUtils.isEmpty(number)) {
            return false;
        }
        return number.startsWith(CACHE_KEY);
    }

    /**
     * Returns a stable session id per page, or per user when pageId is empty. The first call
     * stores pageId followed by a freshly generated long id, and later calls return that stored
     * value until rmAnalysisCache removes the key.
     */
    public static String getExportSession(String pageId) {
        String key;
        if (StringUtils.isEmpty(pageId)) {
            key = SS_KEY + UserUtils.getUserId();
        } else {
            key = SS_KEY + pageId;
        }

        return cache.getOrLoad(key, () -> pageId + IDService.get().genLongId());
    }

    /**
     * Without a pageId the analysis is only cached under the user key and nothing is persisted.
     * With one, a deep clone is saved as a Temp analysis numbered CACHE_KEY plus pageId, and the
     * cached entry for that number is dropped so getAnalysisCache reloads the saved copy from the
     * store. Persistence errors are logged and swallowed, so the caller is not told when a save
     * fails.
     */
    public static void putAnalysisCache(DynamicObject dyAnalysis, String pageId) {
        if (null == dyAnalysis) {
            return;
        }

        if (StringUtils.isEmpty(pageId)) {
            cache.put(CACHE_KEY + UserUtils.getUserId(), dyAnalysis);
        } else {
            String number = CACHE_KEY + pageId;

            // Keeps the number within 49 characters; getAnalysisCache and rmAnalysisCache repeat
            // the same cut so all three derive the same key. For example, a 45-character pageId
            // plus the 10-character prefix gives 55 characters, cut to 49.
            int len = Math.min(number.length(), 49);
            number = number.substring(0, len);

            // The clone is renamed and re-owned below, so the caller's object keeps its own
            // number, name, creator and status.
            CloneUtils cloneUtil = new CloneUtils(true, true);
            DynamicObject dyCopy = (DynamicObject) cloneUtil.clone(dyAnalysis);

            dyCopy.set(EpdmAnalysisEnum.number.s(), number);
            dyCopy.set(EpdmAnalysisEnum.name.s(), ResManager.loadKDString("临时查询", "QueryDesignerControlHelper_1", "epm-epml-business", new Object[0]));
            dyCopy.set(EpdmAnalysisEnum.creatorid.s() + "_id", UserUtils.getUserId());
            dyCopy.set(EpdmAnalysisEnum.status.s(), EpdmAnalysisStatusEnum.Temp.getCode());

            try {
                // The stale cache entry is dropped and any earlier row with this number is deleted
                // before saving, so only the new copy remains under that number.
                cache.invalidateByKey(number);

                QFilter filter = new QFilter(EpdmAnalysisEnum.number.s(), QCP.equals, number);
                DeleteServiceHelper.delete(EpdmAnalysisEnum.getFormId(), new QFilter[]{filter});

                SaveServiceHelper.save(new DynamicObject[]{dyCopy});
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    /**
     * With no pageId only the user-keyed cache is read. Otherwise the cache is checked under the
     * truncated number; on a miss the number is looked up in the store, and the full object is
     * loaded and cached. Returns null when neither the cache nor the store has it.
     */
    public static DynamicObject getAnalysisCache(String pageId) {
        if (StringUtils.isEmpty(pageId)) {
            return (DynamicObject) cache.getIfPresent(CACHE_KEY + UserUtils.getUserId());
        } else {
            String number = CACHE_KEY + pageId;
            int len = Math.min(number.length(), 49);
            number = number.substring(0, len);

            DynamicObject dy = (DynamicObject) cache.getIfPresent(number);
            if (null == dy) {

                QFilter filter = new QFilter(EpdmAnalysisEnum.number.s(), QCP.equals, number);
                DynamicObject object = QueryServiceHelper.queryOne(EpdmAnalysisEnum.getFormId(), "id,number", new QFilter[]{filter});

                if (null != object) {
                    dy = EpdmAnalysisEnum.get(0).loadSingle(EpdmAnalysisEnum.id.getLong(object), true);
                    if (null != dy) {
                        cache.put(number, dy);
                    }
                }
            }
            return dy;
        }
    }

    /**
     * Undoes putAnalysisCache and getExportSession for the scope. It removes the session key,
     * deletes only rows with the page number that are still in Temp status, and drops the cached
     * object. It also clears the whole local cache, including counts and result pages that belong
     * to other pages.
     */
    public static void rmAnalysisCache(String pageId) {
        if (StringUtils.isEmpty(pageId)) {
            cache.invalidateByKey(CACHE_KEY + UserUtils.getUserId());
            cache.invalidateByKey(SS_KEY + UserUtils.getUserId());
        } else {
            cache.invalidateByKey(SS_KEY + pageId);
            String number = CACHE_KEY + pageId;
            int len = Math.min(number.length(), 49);
            number = number.substring(0, len);

            QFilter filter = new QFilter(EpdmAnalysisEnum.number.s(), QCP.equals, number);
            filter.and(new QFilter(EpdmAnalysisEnum.status.s(), QCP.equals, EpdmAnalysisStatusEnum.Temp.getCode()));
            DeleteServiceHelper.delete(EpdmAnalysisEnum.getFormId(), new QFilter[]{filter});
            cache.invalidateByKey(number);

            epdmCache.invalidateAll();
        }
    }

    /**
     * Resolves the analysis a designer page opens with: the "analysis" show parameter when it
     * carries an id, otherwise the page or user draft via getFromDraft. A link parameter with a
     * positive id overrides the loaded analysis's link. A number equal to the current user id
     * marks the per-user draft (see saveDraft), and that number is blanked on the returned object.
     */
    public static DynamicObject getDefault(IFormView view, String pageId) {
        DynamicObject dyAnalysis;
        if (null != view.getFormShowParameter()) {

            Object analysis = view.getFormShowParameter().getCustomParam("analysis");
            if (analysis != null) {
                Object id = IDataModelUtils.getObjectValue(analysis, "id");
                if (null == id) {
                    dyAnalysis = getFromDraft(pageId);
                } else {
                    dyAnalysis = EpdmAnalysisEnum.get(0).loadSingle(id, true);
                }
            } else {
                dyAnalysis = getFromDraft(pageId);
            }

            Object oLink = view.getFormShowParameter().getCustomParam(EpdmAnalysisEnum.link.s());

            long link = D.l(IDataModelUtils.getObjectValue(oLink, "id"));
            if (link > 0L && null != dyAnalysis) {
                dyAnalysis.set(EpdmAnalysisEnum.link.s(), link);
            }

        } else {
            dyAnalysis = getFromDraft(pageId);

        }

        if (null != dyAnalysis) {
            if (UserUtils.getUserId().toString().equals(dyAnalysis.getString(EpdmAnalysisInfoEnum.number.s()))) {
                dyAnalysis.set(EpdmAnalysisInfoEnum.number.s(), "");
            }
        }
        return dyAnalysis;
    }

    /**
     * Throws a business error when the analysis has no model reference, for example because its
     * model has been deleted.
     */
    public static Long getDataModelId(DynamicObject analysis) {
        DynamicObject model = analysis.getDynamicObject("model");
        if (null == model) {
            throw new KDBizException(ResManager.loadKDString("该查询方案对应的模型已经被删除，请修改方案重试。", "QueryDesignerControlHelper_11", "epm-epml-business", new Object[0]));
        }

        return model.getLong("id");
    }

    /**
     * Resolution order is a passed object with a positive id, then analysisId, then the id of the
     * page or user draft. Returns 0 instead of throwing when no id results or the id no longer
     * exists in the store.
     */
    public static Long getDataModelId(DynamicObject dy, long analysisId, String pageId) {
        if (null != dy && dy.getLong(EpdmAnalysisEnum.id.s()) > 0L) {
            return getDataModelId(dy);
        }

        if (analysisId <= 0L) {
            DynamicObject fromDraft = getFromDraft(pageId);
            analysisId = D.l(IDataModelUtils.getObjectValue(fromDraft, EpdmAnalysisEnum.id.s()));
        }
        if (analysisId <= 0L || !QueryServiceHelper.exists(EpdmAnalysisEnum.getFormId(), analysisId)) {
            return 0L;
        }
        return getDataModelId(EpdmAnalysisEnum.get(0).loadSingle(analysisId, true));
    }

    /**
     * Entry point for designer queries. The analysis is taken from the passed object when it has a
     * positive id; otherwise it is loaded by id or by the draft's id, and null is returned when no
     * id can be found. Temporary analyses are queried with logging turned off. Any exception
     * leaves as a KDBizException.
     */
    public static List<Map<String, Object>> queryData(DynamicObject dy, long id, String pageId, LinkedList<String> headers, int page, int size, int total, boolean widthDef, QFilter[] qFilters, Map<String, Object> logCfg) {
        try {

            // headers is filled by buildQueryRequest and transferFieldAlias, so entries left from
            // a previous call must be cleared first.
            if (null != headers && !headers.isEmpty()) {
                headers.clear();
            }

            if (null != dy && dy.getLong(EpdmAnalysisEnum.id.s()) > 0L) {
                if (isTempAnalysis(dy)) {
                    logCfg = null;
                }
                return query(dy, headers, null, page, size, total, widthDef, qFilters, logCfg);
            }

            if (id <= 0L) {
                DynamicObject fromDraft = getFromDraft(pageId);
                id = D.l(IDataModelUtils.getObjectValue(fromDraft, EpdmAnalysisEnum.id.s()));
            }

            if (id <= 0L) {
                return null;
            }

            dy = EpdmAnalysisEnum.get(0).loadSingle(id, true);
            if (isTempAnalysis(dy)) {
                logCfg = null;
            }

            return query(dy, headers, null, page, size, total, widthDef, qFilters, logCfg);
        } catch (Exception e) {
            // Database errors are matched on the upper-cased message so database-specific text can
            // be replaced with a readable business message; an unmatched message is rethrown
            // unchanged.
            if (!StringUtils.isEmpty(e.getMessage())) {
                String msg = e.getMessage().toUpperCase(Locale.ROOT);

                int pos = msg.indexOf("ERROR:FUNCTION");
                if (pos > 1) {
                    String func = msg.substring(pos);
                    pos = func.indexOf(" ");
                    int end = func.indexOf(" ");
                    func = func.substring(pos, end);

                    if (!StringUtils.isEmpty(func)) {
                        throw new KDBizException(String.format(ResManager.loadKDString("当前数据库不支持函数：%s。", "QueryDesignerControlHelper_2", "epm-epml-business", new Object[0]), func));
                    }
                }

                // A message containing DOES NOT EXIST at position 2 or later is reported as a
                // missing table or column.
                pos = msg.indexOf("DOES NOT EXIST");
                if (pos > 1) {
                    throw new KDBizException(ResManager.loadKDString("数据表或者字段不存在。", "QueryDesignerControlHelper_12", "epm-epml-business", new Object[0]));
                }
            }

            throw new KDBizException(e.getMessage());
        }
    }


    /**
     * Builds the request from the stored analysis and refuses to run without at least one stored
     * filter row, throwing a business error instead of querying a whole table. The where clause is
     * built from the filter rows, then record-permission conditions from DataModelPermHelper, then
     * the free-form qFilters. Select fields, headers and the group definition come from the fields
     * entry and the groups JSON. Callers that pass null headers, as count does, get only the
     * request.
     */
    public static EPDMDataRequest buildQueryRequest(DynamicObject dy, LinkedList<String> headers, String linkNumber, int page, int size, int total, QFilter[] qFilters) {

        Object datamodelId = IDataModelUtils.getEntityValue(dy, EpdmAnalysisEnum.model.s(), "id");

        EPDMDataRequest request = new EPDMDataRequest();
        request.setApp("epdm");
        request.setModel(D.s(datamodelId));
        // An explicit linkNumber wins; otherwise the link number saved on the analysis is used.
        if (!StringUtils.isEmpty(linkNumber)) {
            request.setLink(linkNumber);
        } else {
            request.setLink(D.s(IDataModelUtils.getEntityValue(dy, EpdmAnalysisEnum.link.s(), "number")));
        }

        // Analyses carrying either of these two numbers always get a page size of 50, whatever
        // size was passed.
        if (!"UT_0001".equals(EpdmAnalysisEnum.number.getString(dy))
                && !"UT_0001_copy".equals(EpdmAnalysisEnum.number.getString(dy))) {
            request.setSize(size);
        } else {
            request.setSize(50);
        }
        // total is passed on only when it is positive; otherwise the request keeps its default.
        if (total > 0) {
            request.setTotal(total);
        }
        request.setPage(page);
        FilterEntityKey entityKey = new FilterEntityKey("filter_field", "filter_compare", "left_bracket", "filter_value", "filter_datatype", "right_bracket", "union");

        // filters holds a JSON array of row maps, as written by saveDraft or createTempAnalysis.
        // getEntityFromDraft returns an empty list for anything else, which leads to the throw at
        // the end of the method.
        List<Map<String, Object>> mapList = getEntityFromDraft(dy, EpdmAnalysisEnum.filters.s());
        if (!mapList.isEmpty()) {
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject(EpdmAnalyticsdesignFullEnum.getFormId());

            // Rebuilds the filter rows as entry objects of the full designer form, so
            // EtlDataViewHelper can render them using the column names given in entityKey.
            DynamicObjectCollection dynamicObjects = IDataModelUtils.buildEntities(object.getDynamicObjectCollection(EpdmAnalysisEnum.filters.s()), mapList);

            String customWhere = EtlDataViewHelper.getWhereFromFilterEntity(dynamicObjects, entityKey);
            customWhere = DataModelPermHelper.filterRecords(IDUtils.toLong(request.getModel()), customWhere);
            customWhere = buildWhereByQFilter(customWhere, qFilters, D.l(datamodelId));
            request.setCustomWhere(customWhere);

            request.setOrds(new ArrayList<>());

            mapList = getEntityFromDraft(dy, EpdmAnalysisEnum.orders.s());
            if (!mapList.isEmpty()) {
                // A row without a sort direction is sorted ASC.
                for (Map<String, Object> row : mapList) {
                    String ordby = D.s(IDataModelUtils.getObjectValue(row, "ordby"));
                    if (StringUtils.isEmpty(ordby)) {
                        ordby = "ASC";
                    }
                    request.getOrds().add(new EPDMOrder(D.s(IDataModelUtils.getObjectValue(row, "order_field")), ordby));
                }
            }

            // ClickHouse is detected from the link or from the default route; it changes the alias
            // used for labelled plain fields below.
            boolean isClickhouse = EPDMConstant.isClickHouse(request.getLink()) || EpbsDataSourceFactory.isClickhouse(EPDMConstant.getDBRoute().getRouteKey());

            DynamicObjectCollection fields = dy.getDynamicObjectCollection("fields");
            // A computed field whose function text starts with the COLASMD name and "(" is sent
            // without that name. For example, COLASMD followed by "(a,b)" with label lbl is sent
            // as "(a,b) AS lbl".
            final String COLASMD = EpdmQueryFuncsEnum.COLASMD + "(";
            request.setSelectFields(new LinkedList<>());
            fields.forEach(f -> {
                // The alias comes from the label when present, else from the field, lower-cased
                // and passed through validityASLabel.
                String label = f.getString("field").toLowerCase(Locale.ROOT);
                if (!StringUtils.isEmpty(f.getString("label"))) {
                    label = f.getString("label").toLowerCase(Locale.ROOT);
                }
                label = ModelUtils.validityASLabel(label);

                // Computed fields (iscount set and func non-empty) select their function
                // expression, aliased to the label.
                if (D.x(f.get("iscount")) && !StringUtils.isEmpty(D.s(f.get("func")))) {
                    if (f.getString("func").startsWith(COLASMD)) {
                        int pos = f.getString("func").indexOf("(");
                        request.getSelectFields().add(f.getString("func").substring(pos) + " AS " + label);
                    } else {
                        request.getSelectFields().add(f.getString("func") + " AS " + label);
                    }

                    if (null != headers) {
                        headers.add(label);
                    }
                } else {
                    if (!StringUtils.isEmpty(f.getString("label"))) {
                        // On ClickHouse a labelled field is aliased to its own field name;
                        // elsewhere it is aliased to the lower-cased label. Headers record
                        // whichever alias was used.
                        label = !isClickhouse ? label : f.getString("field");

                        request.getSelectFields().add(f.getString("field") + " AS " + label);
                        if (null != headers) {
                            headers.add(label);
                        }
                    } else {
                        request.getSelectFields().add(f.getString("field"));
                        if (null != headers) {
                            headers.add(f.getString("field"));
                        }
                    }
                }
            });

            StringBuilder groupBuffer = new StringBuilder();
            // groups holds a JSON object {groups:[{group_field,...}], gmethod, gparam}, as
            // saveDraft writes it. The group field names are joined with commas, so rows a and b
            // give "a,b".
            String groupJson = dy.getString(EpdmAnalysisEnum.groups.s());
            String gmethod = "";
            if (StringUtils.isNotEmpty(groupJson) && JSON.parse(groupJson) instanceof Map) {
                Map<String, Object> jsonMap = (Map<String, Object>) JSON.parse(groupJson);
                Object groupFileds = jsonMap.get(EpdmAnalysisEnum.groups.s());
                if (groupFileds instanceof JSONArray) {
                    JSONArray array = (JSONArray) groupFileds;
                    for (Object obj : array) {
                        if (obj instanceof Map) {
                            if (groupBuffer.length() > 0) {
                                groupBuffer.append(",");
                            }
                            groupBuffer.append(D.s(IDataModelUtils.getObjectValue(obj, "group_field")));
                        }
                    }
                }
                String gparam = (String) jsonMap.get("gparam");
                gmethod = (String) jsonMap.get("gmethod");

                // Must be worked out before buildEpdmGroup, which skips its numeric-type check
                // when a compute job is needed.
                request.setNeedComputeJob(isNeedComputeJob(dy, gmethod));

                request.setGroup(buildEpdmGroup(dy, groupBuffer.toString(), gparam, gmethod, request.isNeedComputeJob()));

            }

            // With grouping, each aggregated parameter field replaces its plain header with the
            // alias getGroupFieldAlias gives for the action. The plain header is matched by its
            // label from the content map or by its name, ignoring case.
            if (StringUtils.isNotEmpty(groupBuffer.toString()) || StringUtils.isNotEmpty(gmethod)) {
                Map<String, String> contentMap = request.getGroup().getFieldContentMap();
                DataQueryGroupActionEnum act = DataQueryGroupActionEnum.get(request.getGroup().getAction());

                String paramFields = StringUtils.isEmpty(request.getGroup().getParam()) ? "" : request.getGroup().getParam();
                String[] fieldArray = paramFields.split(",");

                for (String field : fieldArray) {
                    if (null != headers) {
                        headers.removeIf(h -> h.equals(contentMap.get(field)) || h.equalsIgnoreCase(field));
                        headers.add(request.getGroupFieldAlias(act, field, isClickhouse).toLowerCase(Locale.ROOT));
                    }
                }

                // 移除分组模式下选择字段，实现不用选择
                if (null != headers && !CollectionUtils.isEmpty(headers)) {
                    List<String> calcList = new ArrayList<>(10);
                    fields.stream().filter(f -> f.getBoolean("iscount")).forEach(f -> calcList.add(f.getString("field")));
                    headers.removeIf(h -> calcList.contains(h));

                }
            }

            // Marks the request with "Y" for its cache setting.
            request.setCache("Y");

            return request;
        }

        throw new KDBizException(ResManager.loadKDString("暂不支持全表查询，请配置过滤条件。", "QueryDesignerControlHelper_3", "epm-epml-business", new Object[0]));
    }


    /**
     * Row count for the analysis, cached locally under "<id>_<link>" plus an MD5 of the first
     * qFilter when present. The request is built with page 1 and a size of 1,000,000,000, then
     * counted through countMDD for multidimensional models or through the remote queryCount
     * service otherwise. A null count returns 0 and is not cached, so the next call asks again.
     */
    public static int count(DynamicObject dy, String linkNumber, QFilter[] qFilters) {
        String key = dy.getLong("id") + "_" + linkNumber;
        if (null != qFilters && qFilters.length > 0 && null != qFilters[0]) {
            key = key + "_" + kd.epm.epbs.common.util.StringUtils.stringToMD5(qFilters[0].toString());
        }

        Integer count = (Integer) epdmCache.getIfPresent(key);
        if (null == count) {
            EPDMDataRequest request = buildQueryRequest(dy, null, linkNumber, 1, 1000000000, 0, qFilters);
            count = isStruct(dy) ? Integer.valueOf(countMDD(dy, request))
                    : (Integer) DispatchServiceHelper.invokeBizService("epm", "epdm", "DataModelService", "queryCount", new Object[]{request});
            if (null == count) {
                return 0;
            }
            epdmCache.put(key, count);
        }

        return count;
    }

    /**
     * Runs the built request through queryMDD or the data-model service, then maps result keys and
     * headers to labels. Exceptions are logged and rethrown unchanged. The finally block writes
     * the analysis log on success and failure alike, with errLog left empty on success.
     */
    public static List<Map<String, Object>> query(DynamicObject dy, LinkedList<String> headers, String linkNumber, int page, int size, int total, boolean widthDef, QFilter[] qFilters, Map<String, Object> logCfg) {

        String errLog = "";
        List<Map<String, Object>> rs = null;
        try {
            EPDMDataRequest request = buildQueryRequest(dy, headers, linkNumber, page, size, total, qFilters);

            List<Map<String, Object>> resultList = isStruct(dy) ? queryMDD(dy, request, widthDef).getData() : query(request, widthDef).getData();

            rs = transferFieldAlias(getDataModelId(dy), headers, resultList);
            return rs;
        } catch (Exception e) {
            log.error("query error", e);
            errLog = e.getMessage();
            throw e;
        } finally {

            // A log is written only for the first page (page 0 or 1), and only when logCfg is
            // non-empty and names a session page id, so paging through results adds no further
            // entries.
            if (null != logCfg && !logCfg.isEmpty() && page < 2) {

                String pageId = D.s(logCfg.get("session"));
                if (!StringUtils.isEmpty(pageId)) {

                    // The session id is kept in the page cache under the page id itself and is
                    // generated on first use. As a result one log row is kept per analysis,
                    // session and creator, and later runs only update its errlog.
                    PageCache pageCache = new PageCache(pageId);
                    String session = (String) pageCache.get(pageId);
                    if (StringUtils.isEmpty(session)) {
                        session = IDService.get().genLongId() + "";
                        pageCache.put(pageId, session);
                    }

                    Long analysisId = (null != dy) ? dy.getLong("id") : 0L;
                    QFilter filter = new QFilter(EpdmAnalysisLogEnum.analysis.s(), QCP.equals, analysisId);
                    filter.and(new QFilter(EpdmAnalysisLogEnum.session.s(), QCP.equals, session))
                            .and(new QFilter(EpdmAnalysisLogEnum.creatorid.s(), QCP.equals, logCfg.get("creatorid")));

                    DynamicObject dyLog;
                    DynamicObject object = QueryServiceHelper.queryOne(EpdmAnalysisLogEnum.getFormId(), "id", new QFilter[]{filter});

                    // Reuses the log row found for this analysis, session and creator; a new row
                    // gets a snapshot of the analysis id, name and number, and isexport set to
                    // false.
                    if (null != object && object.getLong("id") != 0L) {
                        dyLog = BusinessDataServiceHelper.loadSingle(object.getLong("id"), EpdmAnalysisLogEnum.getFormId());
                    } else {
                        dyLog = BusinessDataServiceHelper.newDynamicObject(EpdmAnalysisLogEnum.getFormId());

                        dyLog.set(EpdmAnalysisLogEnum.analysis.s(), (null != dy) ? dy.get("id") : 0L);
                        dyLog.set(EpdmAnalysisLogEnum.aname.s(), (null != dy) ? dy.get("name") : "");
                        dyLog.set(EpdmAnalysisLogEnum.anumber.s(), (null != dy) ? dy.get("number") : "");
                        dyLog.set(EpdmAnalysisLogEnum.isexport.s(), false);
                        dyLog.set(EpdmAnalysisLogEnum.session.s(), session);
                        dyLog.set(EpdmAnalysisLogEnum.creatorid.s(), logCfg.get("creatorid"));
                    }

                    dyLog.set(EpdmAnalysisLogEnum.errlog.s(), errLog);
                    SaveServiceHelper.save(new DynamicObject[]{dyLog});
                }

            }

        }

    }

    /**
     * Cached variant without logging. Results are kept locally under "<id>_<link>_<page>_<size>"
     * plus the first qFilter's MD5. An empty cached list counts as a miss, so empty results are
     * queried again on each call. This variant always calls the data-model service and never
     * queryMDD.
     */
    public static List<Map<String, Object>> query(DynamicObject dy, LinkedList<String> headers, String linkNumber, int page, int size, int total, boolean widthDef, QFilter[] qFilters) {

        String key = dy.getLong("id") + "_" + linkNumber + "_" + page + "_" + size;
        if (null != qFilters && qFilters.length > 0 && null != qFilters[0]) {
            key = key + "_" + kd.epm.epbs.common.util.StringUtils.stringToMD5(qFilters[0].toString());
        }
        List<Map<String, Object>> resultList = (List<Map<String, Object>>) epdmCache.getIfPresent(key);
        if (null == resultList || resultList.isEmpty()) {
            EPDMDataRequest request = buildQueryRequest(dy, headers, linkNumber, page, size, total, qFilters);
            resultList = query(request, widthDef).getData();

            if (null != resultList) {
                epdmCache.put(key, resultList);
            }

        }

        return transferFieldAlias(getDataModelId(dy), headers, resultList);
    }


    /**
     * 根据自由过滤构建where条件
     *
     * @param where
     * @param qFilters
     * @param dataModelId
     * @return
     */
    public static String buildWhereByQFilter(String where, QFilter[] qFilters, Long dataModelId) {
        // With no free-form filters, where is returned unchanged, including the null passed by
        // buildQueryFilterCB.
        if (ArrayUtils.isEmpty(qFilters)) {
            return where;
        }
        // The model's field metadata gives two lookups: field to lower-cased label, and field to
        // data type. When a field appears twice, the first entry is kept. Without a model id both
        // lookups are empty, so validQfilter passes every filter through unchecked.
        List<Map<String, Object>> fields = IDUtils.isNotNull(dataModelId) ? EtlFieldSelectFormPluginHelper.getFieldsByDataModel(dataModelId, null, null) : Collections.EMPTY_LIST;
        Map<String, String> fieldLabelMap = fields.stream().collect(Collectors.toMap(e -> (String) e.get("field"), e -> ((String) e.get("label")).toLowerCase(Locale.ROOT), (k1, k2) -> k1));
        Map<String, String> dataTypeMap = fields.stream().collect(Collectors.toMap(e -> (String) e.get("field"), e -> (String) e.get("data_type"), (k1, k2) -> k1));
        // Each top-level filter and, recursively, every nested filter is validated and converted
        // in place before rendering, so the generated SQL carries typed values.
        Consumer<QFilter> consumer = qf -> validQfilter(qf, fieldLabelMap, dataTypeMap);
        for (QFilter qf : qFilters) {
            consumer.accept(qf);
            recursionQfilter(qf.getNests(false), consumer);
        }
        // For example, where "where a = 1" and one filter that renders as "b = 2" give "where a =
        // 1 and (b = 2)".
        StringBuilder whereSQL = new StringBuilder(where);
        whereSQL.append(" and (").append(getSqlByQFilter(qFilters)).append(")");
        return whereSQL.toString();
    }

    /**
     * Filters on properties that are not model fields are passed through unchecked. For a model
     * field, the string form of the value must pass the SQL-injection check and the declared data
     * type's validity test; otherwise a business error names the value or the column label. The
     * value is then converted to the type's Java form by replaceValue.
     */
    public static void validQfilter(QFilter qf, Map<String, String> fieldLabelMap, Map<String, String> dataTypeMap) {
        Object value = qf.getValue();
        String prop = qf.getProperty();
        String dataType = dataTypeMap.get(prop);
        if (StringUtils.isEmpty(dataType)) {
            return;
        }
        if (!EtlDataViewHelper.isSafeFromSqlInjection(D.s(value))) {
            throw new KDBizException(String.format(ResManager.loadKDString("非法字符串：%s。", "EtlDataViewHelper_11", "epm-epml-business", new Object[0]), value));
        }
        // 过滤条件比较值数据类型是否符合
        if (!DataModelFieldDataTypeEnum.validity(dataType, value)) {
            throw new KDBizException(String.format(ResManager.loadKDString("列%s：过滤条件比较值数据类型不符。", "QueryDesignerControlHelper_10", "epm-epml-business", new Object[0]), fieldLabelMap.get(prop)));
        }

        replaceValue(qf, dataType);
    }

    /**
     * 递归处理所有嵌套过滤条件
     *
     * @param filterNests
     * @param consumer
     */
    public static void recursionQfilter(List<QFilter.QFilterNest> filterNests, Consumer<QFilter> consumer) {
        // Depth-first walk: each nested filter is handed to the consumer before that filter's own
        // nests are visited.
        if (CollectionUtils.isEmpty(filterNests)) {
            return;
        }
        for (QFilter.QFilterNest nest : filterNests) {
            consumer.accept(nest.getFilter());
            recursionQfilter(nest.getFilter().getNests(false), consumer);
        }

    }

    /**
     * 将过滤条件拼接为where语句
     *
     * @param qFilters
     * @return
     */
    public static String getSqlByQFilter(QFilter[] qFilters) {
        // Joins the string forms of the filters with " and ". Every " != ''" then becomes " != '
        // '", so an inequality against an empty string is compared with one space; for example
        // "name != ''" becomes "name != ' '".
        if (ArrayUtils.isEmpty(qFilters)) {
            return "";
        }
        String whereQFilter = String.join(" and ", Arrays.stream(qFilters).map(e -> e.toString())
                .collect(Collectors.toList()));

        if (StringUtils.isNotEmpty(whereQFilter)) {
            whereQFilter = whereQFilter.replaceAll(" != ''", " != ' '");
        }
        return whereQFilter;
    }

    /**
     * 获取过滤条件md5
     *
     * @param qFilters
     * @return
     */
    public static String getQFilterMD5(QFilter[] qFilters) {
        // Returns the MD5 of the rendered SQL, or an empty string when there are no filters.
        String str = getSqlByQFilter(qFilters);
        if (StringUtils.isEmpty(str)) {
            return str;
        }
        return kd.epm.epbs.common.util.StringUtils.stringToMD5(str);
    }

    /**
     * 反序列化过滤条件
     *
     * @param qfilterSeria
     * @return
     */
    public static QFilter[] getQFiltersDeSeria(String qfilterSeria) {
        // Returns null for an empty string or when deserialization fails; a failure is only
        // logged.
        QFilter[] qFilters = null;
        try {
            if (StringUtils.isNotEmpty(qfilterSeria)) {
                qFilters = (QFilter[]) ObjectSerialUtil.deSerializedBytes(qfilterSeria);
            }
        } catch (Exception e) {
            log.error("getQFiltersDeSeria", e);
        }
        return qFilters;
    }

    public static String getQFiltersToSeria(QFilter[] qFilters) {
        // Returns an empty string when there are no filters or serialization fails, and
        // getQFiltersDeSeria turns that back into null.
        String seria = "";
        try {
            if (ArrayUtils.isNotEmpty(qFilters)) {
                seria = ObjectSerialUtil.toByteSerialized(qFilters);
            }
        } catch (Exception e) {
            log.error("getQFiltersToSeria", e);
        }
        return seria;

    }

    /**
     * Maps each aggregated parameter field, matched by fullnumber, to its label so
     * buildQueryRequest can find the header it replaces. When no compute job is needed and the
     * method needs numbers, every parameter field must have a numeric data type, otherwise a
     * business error names the field.
     */
    private static EPDMGroup buildEpdmGroup(DynamicObject dy, String groupFields, String gparamFields, String gMethod, boolean isNeedComputeJob) {
        Long modelId = D.l(IDataModelUtils.getEntityValue(dy, EpdmAnalysisEnum.model.s(), "id"));
        List<String> gparamFieldList = Arrays.asList(gparamFields.split(","));
        Map<String, String> contentMap = new HashMap<>(16);
        List<Map<String, Object>> fields = EtlFieldSelectFormPluginHelper.getFieldsByDataModel(modelId, null, null);
        fields.forEach(map -> {
            if (gparamFieldList.contains(map.get("fullnumber"))) {
                contentMap.put(map.get("fullnumber").toString(), map.get("label").toString());
            }
        });
        // 为处理汇总类型的字段，采用直接看全量字段是否为数值
        if (!isNeedComputeJob && DataQueryGroupActionEnum.isNeedNumberType(gMethod)) {
            fields.forEach(map -> {
                if (gparamFieldList.contains(map.get("fullnumber")) && !DataModelFieldDataTypeEnum.isNumberType(map.get("data_type").toString())) {
                    throw new KDBizException(String.format(ResManager.loadKDString("聚合字段%s不为数值类型，请重新选择。", "QueryDesignerControlHelper_9", "epm-epml-business", new Object[0]), map.get("fullnumber")));
                }
            });
        }
        EPDMGroup epdmGroup = new EPDMGroup(groupFields, gparamFields, gMethod);
        epdmGroup.setFieldContentMap(contentMap);
        return epdmGroup;
    }


    /**
     * COUNT never needs a compute job. Otherwise one is needed only when at least one field is
     * flagged isnumber and no field carries a function. For example, a single isnumber field with
     * no func gives true, and adding a func to any field gives false.
     */
    private static boolean isNeedComputeJob(DynamicObject dy, String gmethod) {
        if (DataQueryGroupActionEnum.COUNT.name().equals(gmethod)) {
            return false;
        }
        DynamicObjectCollection fields = dy.getDynamicObjectCollection("fields");

        List<String> numberFlagList = fields.stream().filter(f -> f.getBoolean("isnumber")).map(f -> f.getString("field")).collect(Collectors.toList());
        List<String> funcList = fields.stream().filter(f -> StringUtils.isNotEmpty(f.getString("func"))).map(f -> f.getString("field")).collect(Collectors.toList());

        return !numberFlagList.isEmpty() && funcList.isEmpty();
    }

    /**
     * Sends the request to the getQueryStatus method of the data-model service. A code other than
     * 200 becomes a business error carrying the service message. With widthDef, a null or empty
     * result is replaced by one blank row keyed by the select fields.
     */
    public static EPDMDataResponse<List<Map<String, Object>>> query(EPDMDataRequest request, boolean widthDef) {
        EPDMDataResponse<List<Map<String, Object>>> response = (EPDMDataResponse<List<Map<String, Object>>>) DispatchServiceHelper.invokeBizService("epm", "epdm", "DataModelService", "getQueryStatus", new Object[]{request});
        if (response.getCode() != 200) {
            throw new KDBizException(response.getMessage());
        }

        if (widthDef) {
            if (response.getData() == null || response.getData().isEmpty()) {
                response.setData(buildDefRows(request.getSelectFields(), 1, ""));
                return response;
            }
        }

        return response;
    }

    /**
     * Rewrites headers in place and re-keys every result row from field names to lower-cased
     * labels taken from the model's field list. A label that validityASLabel returns empty falls
     * back to the field name. headers must not be null. Returns a new list, and a null result list
     * gives an empty one.
     */
    public static List<Map<String, Object>> transferFieldAlias(Long dataModelId, LinkedList<String> headers, List<Map<String, Object>> resultList) {
        Map<String, String> labelMap = new HashMap<>(16);
        List<Map<String, Object>> fields = EtlFieldSelectFormPluginHelper.getFieldsByDataModel(dataModelId, null, null);
        fields.forEach(f -> {
            String fieldName = (String) f.get("field");
            String labelName = ModelUtils.validityASLabel((String) f.get("label"));
            labelMap.put(fieldName, StringUtils.isEmpty(labelName) ? fieldName : labelName);
        });

        LinkedList<String> newHeaders = new LinkedList<>();
        for (String headerName : headers) {
            newHeaders.add(getLabelFromMap(labelMap, headerName).toLowerCase(Locale.ROOT));
        }

        headers.clear();
        headers.addAll(newHeaders);

        List<Map<String, Object>> transferList = new ArrayList<>(10);
        if (null != resultList) {
            for (Map<String, Object> map : resultList) {
                Map<String, Object> transferMap = new HashMap<>(16);
                for (Map.Entry<String, Object> key : map.entrySet()) {
                    String label = getLabelFromMap(labelMap, key.getKey()).toLowerCase(Locale.ROOT);
                    transferMap.put(label, key.getValue());
                }
                transferList.add(transferMap);
            }
        }

        return transferList;
    }

    /**
     * Tries an exact field match first. Otherwise the text after the last underscore is looked up
     * and its label is appended to the prefix, so with amount labelled "amt", "sum_amount" becomes
     * "sum_amt". A leading or trailing underscore skips the suffix lookup, and names that do not
     * match are returned as they are.
     */
    private static String getLabelFromMap(Map<String, String> labelMap, String field) {
        if (labelMap.containsKey(field)) {
            return labelMap.get(field);
        }

        int index = -1;
        if ((index = field.lastIndexOf("_")) > 0 && field.length() > index + 1) {
            String aggField = field.substring(index + 1);

            if (labelMap.containsKey(aggField)) {
                return field.substring(0, index + 1) + labelMap.get(aggField);
            }
        }

        return field;
    }

    /**
     * Builds placeholder rows keyed by the select fields: an "expr AS alias" entry is keyed by the
     * alias with an empty string as value, and a plain field is keyed by the field with defValue.
     */
    public static List<Map<String, Object>> buildDefRows(List<String> fields, int size, String defValue) {
        List<Map<String, Object>> rows = new ArrayList<>(8);
        Map<String, Object> row = new HashMap<>(fields.size());
        for (int i = 0; i < size; ++i) {
            for (String field : fields) {
                int pos = field.indexOf(" AS ");

                if (pos > 0) {
                    row.put(field.substring(pos + " AS ".length()), "");
                } else {
                    row.put(field, defValue);
                }
            }
            rows.add(row);
        }

        return rows;
    }

    /**
     * Handles the return from the model picker using only the first selected row. It stores a JSON
     * text with that row's id, its number and the model's table in model_txt_tag, the number in
     * model, and the primary key in model_txt. Nothing changes when nothing was selected.
     */
    public static void modelCallBack(IDataModel model, ClosedCallBackEvent event) {
        ListSelectedRowCollection rows = (ListSelectedRowCollection) event.getReturnData();
        if (rows != null && !rows.isEmpty()) {
            DynamicObject dy = BusinessDataServiceHelper.loadSingle(rows.get(0).getPrimaryKeyValue(), EpdmDatamodelEnum.getFormId());
            String json = "{\"id\":" + rows.get(0).getPrimaryKeyValue() + ",\"number\":\"" + rows.get(0).getNumber() + "\",\"" + EpdmDatamodelEnum.table.name() + "\":\"" + EpdmDatamodelEnum.table.getString(dy) + "\"}";

            model.setValue("model_txt_tag", json);
            model.setValue("model", rows.get(0).getNumber());

            model.setValue("model_txt", rows.get(0).getPrimaryKeyValue());
        }
    }

    /**
     * Handles the function editor's return for the row given by "$row". The field is lower-cased.
     * Double quotes in the script become single quotes and full-width punctuation is normalised
     * before the script is stored in func. The return type goes to datatype.
     */
    public static void funcFullCallBack(IDataModel model, IFormView view, ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        if (returnData instanceof Map) {
            Map<String, Object> returnMap = (Map<String, Object>) returnData;
            int row = (Integer) returnMap.get("$row");

            String field = D.s(returnMap.get(EpdmAnalysisFuncEnum.field.s()));
            if (!StringUtils.isEmpty(field)) {
                field = field.toLowerCase(Locale.ROOT);
            }
            model.setValue(EpdmAnalysisFuncEnum.field.s(), field, row);
            String script = D.s(returnMap.get(EpdmAnalysisFuncEnum.script.s()));
            if (!StringUtils.isEmpty(script)) {
                script = script.replace("\"", "'");
            }
            model.setValue("func", QueryDesignerControlHelper.replaceCnChar(script), row);

            model.setValue("datatype", returnMap.get(EpdmAnalysisFuncEnum.returntype.s()), row);
        }
    }

    /**
     * Replaces full-width parentheses and commas with ASCII ones, and full-width single and double
     * quotes with ASCII single quotes; for example "SUM（a）" becomes "SUM(a)". A null or empty
     * script comes back unchanged.
     */
    public static String replaceCnChar(String script) {
        if (StringUtils.isEmpty(script)) {
            return script;
        }
        script = script.replace("（", "(");
        script = script.replace("）", ")");
        script = script.replace("，", ",");
        script = script.replace("‘", "'");
        script = script.replace("“", "'");
        script = script.replace("”", "'");
        return script;
    }

    /**
     * Handles a multi-field picker return for the entry named by the action id. The entry's field
     * column is the first property named "field", starting with "field_" or ending with "_field".
     * The picked rows are merged in, then rows still without a field value are removed. The rows
     * to remove are collected first so the collection is not changed while it is being iterated.
     */
    public static void fieldsFullCallBack(IDataModel model, IFormView view, ClosedCallBackEvent event, Map<String, String> mapping) {
        Object returnData = event.getReturnData();
        if (returnData instanceof List) {
            String entryName = event.getActionId();
            DynamicObjectCollection entries = model.getDataEntity(true).getDynamicObjectCollection(entryName);

            String fieldKey = null;
            for (DynamicObject dy : entries) {
                DataEntityPropertyCollection properties = dy.getDataEntityType().getProperties();
                for (IDataEntityProperty pro : properties) {
                    String col = pro.getName().toLowerCase(Locale.ROOT);
                    if (col.equals("field") || col.startsWith("field_") || col.endsWith("_field")) {
                        fieldKey = pro.getName();
                        break;
                    }
                }
                if (null != fieldKey) {
                    break;
                }
            }

            List<Map<String, Object>> dataList = (List<Map<String, Object>>) returnData;
            if (!dataList.isEmpty()) {
                updateEntryByDataList(entries, fieldKey, dataList, model, view, mapping);

                int size = entries.size();
                List<DynamicObject> emptyList = new ArrayList<>(size);
                for (DynamicObject dy : entries) {
                    if (StringUtils.isEmpty(D.s(dy.get(fieldKey)))) {
                        emptyList.add(dy);
                    }
                }

                for (DynamicObject dy : emptyList) {
                    entries.remove(dy);
                }
            }
        }
    }

    /**
     * Replaces the entry with every selectable field of the chosen model and refreshes it, or
     * shows a tip when the model id is 0. The page-cache "type" value is passed on to the field
     * lookup.
     */
    public static void autofill(String entryName, IFormView view, IDataModel model, Map<String, String> mapping, List<String> invalidFields) {
        long dataModelId = QueryDesignerControlHelper.getModelId(model);
        if (dataModelId != 0L) {
            String type = view.getPageCache().get("type");
            List<Map<String, Object>> fields = buildAutofillFields(dataModelId, type, invalidFields);
            model.setValue(entryName, toObjectCollection(fields, entryName, model, mapping));
            view.updateView(entryName);
        } else {
            view.showTipNotification(ResManager.loadKDString("请先选择数据模型。", "QueryDesignerControlHelper_4", "epm-epml-business", new Object[0]));
        }

    }

    /**
     * Starts from the model's fields and drops those listed in invalidFields.
     * DataQueryIMUtils.getFields then adjusts the list for the type, and
     * DataModelPermHelper.filterFields removes fields the user may not see. The list is modified
     * in place.
     */
    public static List<Map<String, Object>> buildAutofillFields(long dataModelId, String type, List<String> invalidFields) {
        List<Map<String, Object>> fields = EtlFieldSelectFormPluginHelper.getFieldsByDataModel(dataModelId, null, null);
        if (CollectionUtils.isNotEmpty(invalidFields) && CollectionUtils.isNotEmpty(fields)) {
            fields.removeIf(item -> invalidFields.contains(D.s(item.get("field"))));
        }
        DataQueryIMUtils.getFields(dataModelId, type, fields);
        DataModelPermHelper.filterFields(dataModelId, fields);
        return fields;
    }

    /**
     * Clears the entry and adds one row per map. The loop's update clause runs after the body has
     * added the row, so each map fills the row just created, with a freshly generated id.
     */
    public static DynamicObjectCollection toObjectCollection(List<Map<String, Object>> list, String entryName, IDataModel model, Map<String, String> mapping) {
        DynamicObjectCollection entries = model.getEntryEntity(entryName);
        entries.clear();
        Map<String, Object> rowMap;
        DynamicObject entry;

        if (!CollectionUtils.isEmpty(list)) {
            for (Iterator<Map<String, Object>> rowIterator = list.iterator(); rowIterator.hasNext(); IDataModelUtils.mapToEntry(rowMap, entry, ID.genLongId(), mapping)) {
                rowMap = rowIterator.next();
                entry = entries.addNew();
            }
        }

        return entries;
    }

    /**
     * The row the picker was opened from is read from "$row" in the first record's customData;
     * without it nothing changes. Duplicates are checked against the fields already in the entry,
     * except for filter rows, where the same field may appear more than once. A single record
     * fills that row; several records are inserted after it, and the row itself is removed first
     * if it has no field yet.
     */
    private static void updateEntryByDataList(DynamicObjectCollection entries, String fieldKey, List<Map<String, Object>> dataList, IDataModel model, IFormView view, Map<String, String> mapping) throws KDException {
        String entryName = entries.getDynamicObjectType().getName();

        Map<String, Object> firstRecord = dataList.get(0);

        Object customData = firstRecord.get("customData");
        if (customData instanceof Map) {

            int index = D.i(((Map<String, Object>) customData).get("$row"));

            Set<String> fieldSet;
            if ("filter_field".equals(fieldKey)) {
                fieldSet = new HashSet<>(4);
            } else {
                fieldSet = IDataModelUtils.getExistedFieldSet(entries, fieldKey);
            }

            if (dataList.size() == 1) {
                updateOneRecord(dataList, index, fieldSet, entryName, model, view, mapping);

            } else {
                DynamicObject entry = model.getEntryRowEntity(entryName, index);
                if ((null != entry) && (StringUtils.isEmpty(entry.getString(fieldKey)))) {
                    entries.remove(index);
                }

                updateSelectors(entries, index, dataList, fieldSet, mapping);

            }
        }

    }

    /**
     * Fills the target row from the picked field unless its fullnumber already exists in the
     * entry, in which case a tip names it. Sort rows without a direction get "asc".
     */
    private static void updateOneRecord(List<Map<String, Object>> dataList, int index, Set<String> fieldSet, String entryName, IDataModel model, IFormView view, Map<String, String> mapping) {
        Map<String, Object> dataMap = dataList.get(0);
        Object field = dataMap.get("fullnumber");

        if (!fieldSet.contains(field)) {
            DynamicObject entry = model.getEntryRowEntity(entryName, index);
            IDataModelUtils.mapToEntry(dataMap, entry, ID.genLongId(), mapping);

            if ("orders".equals(entryName) && StringUtils.isEmpty(entry.getString("ordby"))) {
                entry.set("ordby", "asc");
            }
        } else {
            view.showTipNotification(String.format(ResManager.loadKDString("字段%s已存在。", "QueryDesignerControlHelper_5", "epm-epml-business", new Object[0]), field));
        }

    }

    /**
     * Inserts each picked field not already in the entry at consecutive positions after index,
     * keeping the picker's order; for example, index 2 with fields x and y puts them at 3 and 4.
     */
    private static void updateSelectors(DynamicObjectCollection entries, int index, List<Map<String, Object>> dataList, Set<String> fieldSet, Map<String, String> mapping) {

        for (Map<String, Object> dataMap : dataList) {
            Object field = dataMap.get("fullnumber");
            if (!fieldSet.contains(field)) {
                ++index;
                DynamicObject entry = IDataModelUtils.insertEntries(index, entries);
                IDataModelUtils.mapToEntry(dataMap, entry, ID.genLongId(), mapping);

                if ("orders".equals(entries.getDynamicObjectType().getName()) && StringUtils.isEmpty(entry.getString("ordby"))) {
                    entry.set("ordby", "asc");
                }
            }
        }
    }

    /**
     * Id of the "model" base-data field on the designer form; autofill treats 0 as no model
     * chosen.
     */
    public static long getModelId(IDataModel iModel) {
        return IDataModelUtils.getDynamicObjectId("model", iModel);
    }

    /**
     * Checks the filter rows in order and stops at the first error, reporting the 1-based row
     * number and the field. The operator must suit the data type. IS_NULL and IS_NOT_NULL need no
     * value, in and not in need a non-empty value, and every other operator needs a non-empty
     * value that passes the data-type check.
     */
    public static void validity(IDataModel iModel) {
        DynamicObjectCollection filters = iModel.getEntryEntity(EpdmAnalyticsdesignFullEnum.filters.s());
        if (!filters.isEmpty()) {

            int size = filters.size();
            for (int i = 0; i < size; ++i) {
                DynamicObject dyFilter = (DynamicObject) filters.get(i);

                validityFilterCompare(i + 1, dyFilter.getString("filter_field"), dyFilter
                        .getString("filter_compare"), dyFilter.getString("filter_datatype"));

                if ("IS_NULL".equalsIgnoreCase(dyFilter.getString("filter_compare"))
                        || "IS_NOT_NULL".equalsIgnoreCase(dyFilter.getString("filter_compare"))) {
                    continue;
                }
                if ("in".equalsIgnoreCase(dyFilter.getString("filter_compare"))
                        || "not in".equalsIgnoreCase(dyFilter.getString("filter_compare"))) {
                    if (StringUtils.isEmpty(D.s(dyFilter.get("filter_value")))) {
                        throw new KDBizException(String.format(ResManager.loadKDString("过滤条件第[%1$s]行[%2$s]，比较值不能为空。", "QueryDesignerControlHelper_6", "epm-epml-business", new Object[0]), Integer.valueOf(i + 1), dyFilter.getString("filter_field")));
                    }

                    continue;
                }

                String type = dyFilter.getString("filter_datatype");
                String value = dyFilter.getString("filter_value");
                if (null == value || value.isEmpty()) {
                    throw new KDBizException(String.format(ResManager.loadKDString("过滤条件第[%1$s]行[%2$s]，比较值不能为空。", "QueryDesignerControlHelper_6", "epm-epml-business", new Object[0]), Integer.valueOf(i + 1), dyFilter.getString("filter_field")));
                }

                if (!DataModelFieldDataTypeEnum.validity(type, value)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("过滤条件第%1$s行%2$s，比较值数据类型不符。", "QueryDesignerControlHelper_7", "epm-epml-business", new Object[0]), (i + 1), dyFilter.getString("filter_field")));
                }
            }
        }
    }

    /**
     * Each known data type has a list of allowed operators, and a type missing from the table
     * accepts any operator. For example, a boolean field with ">" fails with the localised type
     * title in the message. Matching is exact, so the operator's case must match the list.
     */
    private static void validityFilterCompare(int idx, String field, String compare, String type) {
        Map<String, String> mapping = new HashMap<>(8);
        mapping.put("varchar", "=,in,STARTS_WITH,CONTAINS,ENDS_WITH,<=,<>,not in,NOT_STARTS_WITH,NOT_CONTAINS,NOT_ENDS_WITH,IS_NULL,IS_NOT_NULL");
        mapping.put("decimal", "=,in,>,>=,<,<=,<>,not in");
        mapping.put("bigdecimal", "=,in,>,>=,<,<=,<>,not in");
        mapping.put("integer", "=,in,>,>=,<,<=,<>,not in");
        mapping.put("long", "=,in,>,>=,<,<=,<>,not in");
        mapping.put("bigint", "=,in,>,>=,<,<=,<>,not in");
        mapping.put("boolean", "=,<>");
        mapping.put("datetime", "=,in,>,>=,<,<=,<>,not in,IS_NULL,IS_NOT_NULL");

        Map<String, String> titleMapping = new HashMap<>(8);
        titleMapping.put("varchar", ResManager.loadKDString("文本", "QueryDesignerControlHelper_14", "epm-epml-business", new Object[0]));
        titleMapping.put("decimal", ResManager.loadKDString("数值", "QueryDesignerControlHelper_15", "epm-epml-business", new Object[0]));
        titleMapping.put("bigdecimal", ResManager.loadKDString("数值", "QueryDesignerControlHelper_15", "epm-epml-business", new Object[0]));
        titleMapping.put("integer", ResManager.loadKDString("整数", "QueryDesignerControlHelper_16", "epm-epml-business", new Object[0]));
        titleMapping.put("long", ResManager.loadKDString("长整型", "QueryDesignerControlHelper_17", "epm-epml-business", new Object[0]));
        titleMapping.put("bigint", ResManager.loadKDString("长整型", "QueryDesignerControlHelper_17", "epm-epml-business", new Object[0]));
        titleMapping.put("boolean", ResManager.loadKDString("布尔", "QueryDesignerControlHelper_18", "epm-epml-business", new Object[0]));
        titleMapping.put("datetime", ResManager.loadKDString("日期/时间", "QueryDesignerControlHelper_19", "epm-epml-business", new Object[0]));

        if (mapping.containsKey(type)) {
            List<String> list = Arrays.asList(((String) mapping.get(type)).split(","));

            if (!list.contains(compare)) {
                throw new KDBizException(String.format(ResManager.loadKDString("过滤条件第%1$s行%2$s，数据类型“%3$s”不支持该比较方式。", "QueryDesignerControlHelper_20", "epm-epml-business", new Object[0]), idx, field, titleMapping.get(type)));
            }
        }
    }

    /**
     * Builds the list filter for analyses. A formal analysis passes when its security is "4", or
     * "1" and the current user created it, or "2" and the user is listed in users. The user's own
     * draft also passes, as do analyses with security "3" when the user has all data permissions,
     * or otherwise whatever the permission helper's filter admits. The parts are combined with
     * and/or in that order.
     */
    public static List<QFilter> listFilter() {
        List<QFilter> qFilters = new ArrayList<>(8);

        QFilter draftFilter = QueryDesignerControlHelper.getDraftFilter()[0];
        QFilter filter = new QFilter(EpdmAnalysisEnum.status.s(), QCP.equals, EpdmAnalysisStatusEnum.Formal.getCode());

        QFilter seFilter = new QFilter(EpdmAnalysisEnum.security.s(), QCP.equals, "4");

        seFilter.or((new QFilter(EpdmAnalysisEnum.security.s(), QCP.equals, "1")).and(new QFilter("creatorid", QCP.equals, UserUtils.getUserId())));

        QFilter uFilter = new QFilter(EpdmAnalysisEnum.users + ".fbasedataid", QCP.equals, UserUtils.getUserId());
        seFilter.or((new QFilter(EpdmAnalysisEnum.security.s(), QCP.equals, "2")).and(uFilter));

        filter.and(seFilter);

        filter.or(draftFilter);

        PermQfilterResult result = BizDataPermHelper.getSingleBizQfilter(createPermContext(), null);
        if (result.isHasAllPerm()) {
            filter.or(new QFilter(EpdmAnalysisEnum.security.s(), QCP.equals, "3"));
        } else {
            filter.or(result.qFilter());
        }

        qFilters.add(filter);
        return qFilters;
    }

    /**
     * Permission context for read/write checks on analyses; it gives the handler the form number
     * and names creatorid_id as the creator column.
     */
    private static BizTreeListPermContext createPermContext() {
        Map<String, String> customPram = new HashMap<>(8);
        customPram.put("bizNum", EpdmAnalysisEnum.getFormId());
        customPram.put("creator_id", "creatorid_id");
        BizTreeListPermContext bizTreeListPermContext = (new EpdmBizTreeListPermContext(EpdmAnalysisEnum.getFormId(), DataPermTypeEnum.READ_WRITE));
        bizTreeListPermContext.setCustomParam(customPram);
        bizTreeListPermContext.setHandler(new EpdmBizDataPermHandler<>());
        return bizTreeListPermContext;
    }

    /**
     * The per-user draft is identified as the Temp analysis whose number is the current user id.
     */
    private static QFilter[] getDraftFilter() {
        String number = UserUtils.getUserId() + "";
        QFilter filter = (new QFilter(EpdmAnalysisEnum.number.s(), QCP.equals, number)
                .and(EpdmAnalysisEnum.status.s(), QCP.equals, EpdmAnalysisStatusEnum.Temp.getCode()));
        return new QFilter[]{filter};
    }

    /**
     * Copies the designer state into an analysis: the one with the given id, else the user's
     * draft, else a new draft numbered by the user id. With saveOther the current user becomes the
     * creator; otherwise only the creator may save an existing analysis. Filters, orders and
     * groups are stored as JSON text in the shapes buildQueryRequest reads. The object is
     * persisted only when save is true but is returned either way.
     */
    public static DynamicObject saveDraft(IDataModel iModel, long id, boolean save, boolean saveOther) {
        boolean isNew = false;

        DynamicObject updateDy;
        if (id > 0L) {
            updateDy = BusinessDataServiceHelper.loadSingle(id, EpdmAnalysisEnum.getFormId());
        } else {
            updateDy = BusinessDataServiceHelper.loadSingle(EpdmAnalysisEnum.getFormId(),
                    EpdmAnalysisEnum.get().selectFields(), getDraftFilter());
        }

        if (null == updateDy) {
            id = IDService.get().genLongId();

            updateDy = BusinessDataServiceHelper.newDynamicObject(EpdmAnalysisEnum.getFormId());

            updateDy.set(EpdmAnalysisEnum.id.s(), id);
            updateDy.set(EpdmAnalysisEnum.number.s(), UserUtils.getUserId() + "");
            updateDy.set(EpdmAnalysisEnum.name.s(), ResManager.loadKDString("临时查询", "QueryDesignerControlHelper_1",
                    "epm-epml-business", new Object[0]));
            updateDy.set(EpdmAnalysisEnum.status.s(), EpdmAnalysisStatusEnum.Temp.getCode());
            updateDy.set(EpdmAnalysisEnum.creatorid.s(), UserUtils.getUserId());

            isNew = true;
        }

        // A null model leaves the stored model unchanged, whereas link is always overwritten, even
        // with null.
        Object value = iModel.getValue(EpdmAnalyticsdesignFullEnum.model.s());
        if (null != value) {
            updateDy.set(EpdmAnalyticsdesignFullEnum.model.s(), value);

        }
        updateDy.set(EpdmAnalysisEnum.link.s(), iModel.getValue(EpdmAnalysisEnum.link.s()));

        if (saveOther) {
            updateDy.set(EpdmAnalysisEnum.creatorid.s(), UserUtils.getUserId());

        } else {
            // A draft created just above skips the creator check, since it was made for this user.
            if (!isNew && save) {
                Object userId = IDataModelUtils.getEntityValue(updateDy, EpdmAnalysisEnum.creatorid.s(), "id");
                if (!D.s(UserUtils.getUserId()).equals(D.s(userId))) {
                    String creator = D.s(IDataModelUtils.getObjectValue(updateDy.get(EpdmAnalysisEnum.creatorid.s()),
                            "name"));
                    throw new KDBizException(String.format(ResManager.loadKDString("只有创建人%s才有方案修改权限。", "QueryDesignerControlHelper_8", "epm-epml-business", new Object[0]), creator));
                }

                updateDy.set(EpdmAnalysisEnum.creatorid.s(), UserUtils.getUserId());
            }
        }

        updateDy.set(EpdmAnalysisEnum.modifierid.s(), UserUtils.getUserId());

        DynamicObjectCollection entries = iModel.getEntryEntity(EpdmAnalyticsdesignFullEnum.fields.s());
        if (null != entries) {
            IDataModelUtils.setEntry(iModel, EpdmAnalyticsdesignFullEnum.fields.s(), updateDy);
        }

        entries = iModel.getEntryEntity(EpdmAnalyticsdesignFullEnum.filters.s());
        if (null != entries && !entries.isEmpty()) {
            List<Map<String, Object>> rows = new ArrayList<>(entries.size());

            for (DynamicObject dy : entries) {
                // Rows without a field are dropped, and a value of a single space is stored as the
                // marker "_blank()".
                if (StringUtils.isEmpty(dy.getString("filter_field"))) {
                    continue;
                }
                Map<String, Object> row = new HashMap<>(8);
                row.put("left_bracket", dy.getString("left_bracket"));
                row.put("filter_field", dy.getString("filter_field"));
                row.put("filter_compare", dy.getString("filter_compare"));
                row.put("filter_datatype", dy.getString("filter_datatype"));
                row.put("filter_label", dy.getString("filter_label"));
                if (" ".equals(dy.getString("filter_value"))) {
                    row.put("filter_value", "_blank()");
                } else {
                    row.put("filter_value", dy.getString("filter_value"));
                }

                row.put("right_bracket", dy.getString("right_bracket"));
                row.put("union", dy.getString("union"));
                row.put("id", dy.getLong("id"));

                rows.add(row);
            }

            updateDy.set(EpdmAnalysisEnum.filters.s(), JSON.toJSONString(rows));
        } else {
            updateDy.set(EpdmAnalysisEnum.filters.s(), JSON.toJSONString(new ArrayList<>()));
        }

        setOrder(iModel, updateDy);

        entries = iModel.getEntryEntity(EpdmAnalyticsdesignFullEnum.groups.s());
        // groups is stored as an object rather than an array because it also carries gmethod and
        // gparam next to the group rows.
        Map<String, Object> groupMap = new HashMap<>(16);
        if (null != entries && !entries.isEmpty()) {
            List<Map<String, Object>> rows = new ArrayList<>(entries.size());

            for (DynamicObject dy : entries) {
                if (StringUtils.isEmpty(dy.getString("group_field"))) {
                    continue;
                }
                Map<String, Object> row = new HashMap<>(8);
                row.put("group_field", dy.getString("group_field"));
                row.put("group_datatype", dy.getString("group_datatype"));
                row.put("group_label", dy.getString("group_label"));
                row.put("id", dy.getLong("id"));

                rows.add(row);
            }
            groupMap.put("groups", rows);

        } else {
            groupMap.put("groups", new ArrayList<>());
        }
        groupMap.put("gmethod", iModel.getValue("gmethod"));
        groupMap.put("gparam", iModel.getValue("gparam"));
        updateDy.set(EpdmAnalysisEnum.groups.s(), JSON.toJSONString(groupMap));

        if (save) {
            SaveServiceHelper.save(new DynamicObject[]{updateDy});
        }

        return updateDy;
    }

    /**
     * Looks in the page or user cache first, which also loads page-scoped Temp analyses from the
     * store, then in the user's stored draft; returns null when neither exists.
     */
    public static DynamicObject getFromDraft(String pageId) {
        DynamicObject dyAnalysis = getAnalysisCache(pageId);
        if (null != dyAnalysis) {
            return dyAnalysis;
        }

        return BusinessDataServiceHelper
                .loadSingle(EpdmAnalysisEnum.getFormId(), EpdmAnalysisEnum.get().selectFields(), getDraftFilter());
    }

    /**
     * Parses a column that holds a JSON array into row maps, skipping elements that are not
     * objects. Empty text, text that is not an array, or an empty array gives a new empty list,
     * never null, so callers can test isEmpty directly.
     */
    public static List<Map<String, Object>> getEntityFromDraft(DynamicObject dyDraft, String key) {
        String json = dyDraft.getString(key);

        if (!StringUtils.isEmpty(json) && json.startsWith("[") && json.endsWith("]")) {
            JSONArray array = JSON.parseArray(json);
            if (null != array && !array.isEmpty()) {
                List<Map<String, Object>> rows = new ArrayList<>(array.size());

                for (Object obj : array) {
                    if (obj instanceof Map) {
                        rows.add((Map<String, Object>) obj);
                    }
                }

                return rows;
            }

            return new ArrayList<>(8);
        }

        return new ArrayList<>(8);
    }

    /**
     * Writes an operation log entry with the form's app id, the entity name and the selected model
     * id.
     */
    public static void writeLog(IFormView view, IDataModel iModel, IOperationTypeInfo opName, MultiLangEnumBridge opDesc) {
        OperationLogUtil.writeLog(view.getFormShowParameter().getAppId(), iModel.getDataEntityType().getName(), opName,
                opDesc, getModelId(iModel));
    }

    /**
     * The func cell of each field row is editable only when the row has a field, a non-empty func
     * and iscount set. A row with an empty func also has iscount reset to false, so
     * buildQueryRequest does not treat it as computed.
     */
    public static void setFuncEnable(IFormView view, IDataModel model) {
        DynamicObjectCollection entryEntity = model.getEntryEntity(EpdmAnalyticsdesignFullEnum.fields.s());
        if (null != entryEntity && !entryEntity.isEmpty()) {
            int size = entryEntity.size();
            for (int i = 0; i < size; ++i) {
                boolean isCount;
                if (StringUtils.isEmpty(D.s(((DynamicObject) entryEntity.get(i)).get("field")))) {
                    isCount = false;
                } else {
                    if (StringUtils.isEmpty(D.s(((DynamicObject) entryEntity.get(i)).get("func")))) {
                        isCount = false;
                        ((DynamicObject) entryEntity.get(i)).set("iscount", isCount);
                    } else {
                        isCount = D.x(((DynamicObject) entryEntity.get(i)).get("iscount"));
                    }
                }

                view.setEnable(isCount, i, new String[]{"func"});
            }
        }
    }

    /**
     * Lookup order is the local "analysis_<id>" entry, then the page or user cached analysis, then
     * the store, with anything loaded from the store cached. An id missing from the store gives
     * null. For an id of 0 or less only the page or user cache is read. removeEpbsCache drops the
     * per-id entry.
     */
    public static DynamicObject getAnalysisDy(long analysisId, String pageId) {
        if (analysisId > 0L) {
            String key = "analysis_" + analysisId;
            DynamicObject dy = (DynamicObject) epdmCache.getIfPresent(key);
            if (null != dy) {
                return dy;
            }

            DynamicObject cache = QueryDesignerControlHelper.getAnalysisCache(pageId);
            if (null != cache) {
                return cache;
            }

            QFilter filter = new QFilter(EpdmAnalysisEnum.id.s(), QCP.equals, analysisId);
            DynamicObject object = QueryServiceHelper.queryOne(EpdmAnalysisEnum.getFormId(), "id,number", new QFilter[]{filter});

            if (null != object) {
                dy = EpdmAnalysisEnum.get(0).loadSingle(analysisId, true);
                epdmCache.put(key, dy);
                return dy;
            } else {
                return null;
            }
        }
        return QueryDesignerControlHelper.getAnalysisCache(pageId);
    }

    /**
     * Deserializes the list filters stored under qfilter_key. The result is kept in the thread
     * cache under a fixed key, so later calls in the same thread reuse it whatever pageCache they
     * pass.
     */
    public static QFilter[] getListQFilters(IPageCache pageCache) {
        return (QFilter[]) ThreadCache.get("getListQFilters", () -> {
            String seria = (String) pageCache.get("qfilter_key");
            return getQFiltersDeSeria(seria);
        });
    }

    /**
     * Stores the sort rows that have a field as a JSON array, or "[]" when the entry is missing or
     * empty.
     */
    public static void setOrder(IDataModel iModel, DynamicObject updateDy) {
        DynamicObjectCollection entries = iModel.getEntryEntity(EpdmAnalyticsdesignFullEnum.orders.s());

        if (null != entries && !entries.isEmpty()) {
            List<Map<String, Object>> rows = new ArrayList<>(entries.size());
            for (DynamicObject dy : entries) {
                if (StringUtils.isEmpty(dy.getString("order_field"))) {
                    continue;
                }
                Map<String, Object> row = new HashMap<>(8);
                row.put("order_field", dy.getString("order_field"));
                row.put("order_datatype", dy.getString("order_datatype"));
                row.put("order_label", dy.getString("order_label"));
                row.put("ordby", dy.getString("ordby"));
                row.put("id", dy.getLong("id"));

                rows.add(row);
            }
            updateDy.set(EpdmAnalyticsdesignFullEnum.orders.s(), JSON.toJSONString(rows));
        } else {
            updateDy.set(EpdmAnalyticsdesignFullEnum.orders.s(), "[]");

        }

    }

    /**
     * Soft-deletes analyses. Each gets status Delete, the current user as modifier, the current
     * time, and its number suffixed with "_" and a generated id, so "A01" becomes "A01_<id>" and
     * the number is freed. Analysis log rows that reference the old number are moved to the new
     * one with a batch SQL update. The save and the update run together inside TXUtils.required.
     * Null or empty ids do nothing.
     */
    public static void deleteAnalysis(Collection<Long> ids) {
        if (CollectionUtils.isNotEmpty(ids)) {
            Map<String, String> newNumbers = new HashMap<>(ids.size());
            StringJoiner select = new StringJoiner(",");
            select.add(EpdmAnalysisEnum.id.s()).add(EpdmAnalysisEnum.status.s())
                    .add(EpdmAnalysisEnum.modifierid.s()).add(EpdmAnalysisEnum.modifytime.s())
                    .add(EpdmAnalysisEnum.number.s());

            DynamicObject[] updates = BusinessDataServiceHelper.load(
                    EpdmAnalysisEnum.getFormId(), select.toString(),
                    new QFilter(EpdmAnalysisEnum.id.s(), QCP.in, ids).toArray());

            Date date = new Date();
            long userId = (RequestContext.get()).getCurrUserId();
            for (DynamicObject update : updates) {
                String number = update.getString(EpdmAnalysisEnum.number.s());
                String newNumber = number + "_" + ID.genStringId();
                update.set(EpdmAnalysisEnum.status.s(), EpdmAnalysisStatusEnum.Delete.getCode());
                update.set(EpdmAnalysisEnum.modifierid.s(), userId);
                update.set(EpdmAnalysisEnum.modifytime.s(), date);
                update.set(EpdmAnalysisEnum.number.s(), newNumber);
                newNumbers.put(number, newNumber);
            }

            select = new StringJoiner(",");
            select.add(EpdmAnalysisLogEnum.id.s()).add(EpdmAnalysisLogEnum.anumber.s());

            DynamicObjectCollection logs = QueryServiceHelper.query(
                    EpdmAnalysisLogEnum.getFormId(), select.toString(),
                    new QFilter(EpdmAnalysisLogEnum.anumber.s(), QCP.in, newNumbers.keySet()).toArray());

            List<Object[]> paramsList = new ArrayList<>(logs.size());
            for (DynamicObject log : logs) {
                paramsList.add(new Object[]{
                        newNumbers.get(log.getString(EpdmAnalysisLogEnum.anumber.s())),
                        log.getLong(EpdmAnalysisLogEnum.id.s())});
            }

            DBRoute dbRoute = MetadataUtil.getDBRouteByMeta(EpdmAnalysisLogEnum.getFormId());
            TXUtils.required(tx -> {
                SaveServiceHelper.save(updates);
                if (CollectionUtils.isNotEmpty(paramsList)) {
                    DB.executeBatch(dbRoute, "update t_epdm_analysis_log set fanumber = ? where fid = ?",
                            paramsList);
                }
            });
        }
    }

    /**
     * Compares the status code, as text, with the Temp code; dy must not be null.
     */
    public static boolean isTempAnalysis(DynamicObject dy) {
        return EpdmAnalysisStatusEnum.Temp.getCode().equals(D.s(dy.getString(EpdmAnalysisEnum.status.s())));
    }

    /**
     * Turns an analysis's stored filter rows into one QFilter by rendering them to SQL and parsing
     * the text back after removing "where". Returns null when there are no rows or the rendered
     * text is empty. A parse failure becomes a business error quoting the text. Free-form filters
     * and record permissions are not applied here.
     */
    public static QFilter buildQueryFilterCB(DynamicObject dy) {
        Object datamodelId = IDataModelUtils.getEntityValue(dy, EpdmAnalysisEnum.model.s(), "id");
        FilterEntityKey entityKey = new FilterEntityKey("filter_field", "filter_compare", "left_bracket",
                "filter_value", "filter_datatype", "right_bracket", "union");

        List<Map<String, Object>> mapList = getEntityFromDraft(dy, EpdmAnalysisEnum.filters.s());
        if (!mapList.isEmpty()) {
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject(EpdmAnalyticsdesignFullEnum.getFormId());

            DynamicObjectCollection dynamicObjects = IDataModelUtils.buildEntities(
                    object.getDynamicObjectCollection(EpdmAnalysisEnum.filters.s()), mapList);

            String customWhere = EtlDataViewHelper.getWhereFromFilterEntity(dynamicObjects, entityKey);
            customWhere = buildWhereByQFilter(customWhere, null, D.l(datamodelId));
            if (!StringUtils.isEmpty(customWhere)) {
                try {
                    return QFilter.of(customWhere.replace("where", ""));
                } catch (Exception e) {
                    throw new KDBizException(String.format(ResManager.loadKDString(
                            "条件表达式：“%s”配置错误。", "EPDMDataRequest_3", "epm-epbs-business", new Object[0]), customWhere));
                }
            }
        }

        return null;
    }

    /**
     * Removes the per-id analysis entry that getAnalysisDy caches.
     */
    public static void removeEpbsCache(long analysisId) {
        if (analysisId > 0L) {
            String key = "analysis_" + analysisId;
            epdmCache.invalidateByKey(key);
        }
    }

    /**
     * Maps the given type name to the EPDM type, then converts the comparison value to Long,
     * Integer or a numeric value for integer and decimal types. Other types, such as text and
     * dates, keep their value.
     */
    public static void replaceValue(QFilter qf, String dataType) {
        DataModelFieldDataTypeEnum typeEnum = DataModelFieldDataTypeEnum
                .getBy(DataModelFieldDataTypeEnum.iscxToEpdmType(dataType));

        if (null != typeEnum) {
            switch (typeEnum) {
                case BIGINT:
                case LONG:
                    qf.__setValue(D.l(qf.getValue()));
                    break;
                case INT:
                case INTEGER:
                    qf.__setValue(D.i(qf.getValue()));
                    break;
                case DOUBLE:
                case FLOAT:
                case DECIMAL:
                case BIGDECIMAL:
                    qf.__setValue(D.n(qf.getValue()));
                    break;
            }
        }
    }

    /**
     * 校验自由过滤条件的比较值
     *
     * @param dataModelId
     * @param filters
     */
    public static void validateQfilterValue(Long dataModelId, List<QFilter> filters) {
        // Used only to validate. buildWhereByQFilter throws on a bad value and converts valid
        // values in place, and the returned SQL is discarded. Nothing is checked when the model id
        // is null or the list is empty.
        if (IDUtils.isNotNull(dataModelId) && CollectionUtils.isNotEmpty(filters)) {
            buildWhereByQFilter("where 1=1 ", filters.toArray(new QFilter[0]), D.l(dataModelId));
        }
    }

    /**
     * True when DataQueryIMUtils reports the analysis's model as multidimensional; a null analysis
     * counts as plain.
     */
    protected static boolean isStruct(DynamicObject dy) {
        return dy != null && DataQueryIMUtils.isStruct(dy.getLong("model_id"));
    }

    /**
     * Translates an EPDM request into a business-model request. Lower-cased field names map to the
     * model's real names, and the where clause is parsed into a QFilter whose properties are
     * renamed with that map plus, for multidimensional non-extension models, the measure key.
     * Select fields are kept only when the part before " AS " maps to a model field, so computed
     * expressions are dropped. For grouping, each parameter field becomes an aggregated select and
     * oldRequest's select list is rewritten to "field AS alias". When presetToModelFieldMap is
     * given, it receives the filter mapping.
     */
    public static BizDataModelResponse queryMDD(DynamicObject dy, EPDMDataRequest oldRequest, boolean countOnly, Map<String, String> presetToModelFieldMap) {
        Long dataModelId = dy.getLong("model_id");
        Pair<Long, Long> modelInfo = DataModelHelper.getBizModelInfo(dataModelId);
        if (null == modelInfo) {
            throw new KDBizException(ResManager.loadKDString("多维模型bizext信息为空。", "QueryDesignerControlHelper_13", "epm-epml-business", new Object[0]));
        }
        BizDataModelRequest request = new BizDataModelRequest(modelInfo.p1, modelInfo.p2);
        request.getPager().setPageSize(oldRequest.getSize());
        request.getPager().setCurrPage(oldRequest.getPage());
        Map<String, String> _presetToModelFieldMap = request.getAllSelectField().stream().collect(Collectors.toMap(e -> e.getName().toLowerCase(Locale.ROOT), e -> e.getName(), (k1, k2) -> k1));
        // 过滤限制预设值转维度字段
        Map<String, String> _presetToModelFieldMapContainMetric = new HashMap<>(_presetToModelFieldMap);
        if (request.getBizModel().isMultiAndNotExtModel()) {
            _presetToModelFieldMapContainMetric.put(DimConstant.MEASURE_KEY.toLowerCase(Locale.ROOT), DimConstant.MEASURE_KEY);
        }

        // 预设值维度名称转字段
        if (null != presetToModelFieldMap) {
            presetToModelFieldMap.putAll(_presetToModelFieldMapContainMetric);
        }
        String customWhere = oldRequest.getCustomWhere();
        if (StringUtils.isNotEmpty(customWhere)) {
            // A leading WHERE in any case is stripped before parsing, so " where a = 1" becomes "a
            // = 1".
            customWhere = customWhere.trim().toUpperCase(Locale.ROOT).startsWith("WHERE") ? customWhere.trim().substring("WHERE".length()).trim() : customWhere;
            QFilter filter = QFilter.of(customWhere);
            QFBuilder.iterator(filter, qf -> {
                String newProp = _presetToModelFieldMapContainMetric.get(qf.getProperty());
                if (StringUtils.isNotEmpty(newProp)) {
                    qf.__setProperty(newProp);
                }
            });
            request.setFilters(Lists.newArrayList(filter));
        }
        List<BizDataModelRequest.SelectField> selectFields = new ArrayList<>(oldRequest.getSelectFields().size());
        for (String fieldStr : oldRequest.getSelectFields()) {
            String name = _presetToModelFieldMap.get(fieldStr.split(" AS ")[0]);
            if (StringUtils.isNotEmpty(name)) {
                selectFields.add(new BizDataModelRequest.SelectField(name, name));
            }
        }
        if (null != oldRequest.getGroup() && StringUtils.isNotEmpty(oldRequest.getGroup().getFields())) {
            DataQueryGroupActionEnum act = DataQueryGroupActionEnum.get(oldRequest.getGroup().getAction());
            String paramFields = StringUtils.isEmpty(oldRequest.getGroup().getParam()) ? "" : oldRequest.getGroup().getParam();
            String[] fieldArray = paramFields.split(",");
            for (String field : fieldArray) {
                String name = _presetToModelFieldMap.get(field);
                selectFields.removeIf(h -> h.getName().equals(name));
                selectFields.add(new BizDataModelRequest.SelectField(name, name, oldRequest.getGroup().getAction()));
                oldRequest.getSelectFields().removeIf(fieldStr -> field.equals(fieldStr.split(" AS ")[0]));
                oldRequest.getSelectFields().add(String.join(" AS ", field, oldRequest.getGroupFieldAlias(act, field, false).toLowerCase(Locale.ROOT)));
            }
            // Group fields are mapped to model names one by one, so "a,b" becomes "A,B" when the
            // model names are upper case.
            request.setGroup(String.join(",", Arrays.stream(oldRequest.getGroup().getFields().split(",")).map(field -> _presetToModelFieldMap.get(field)).collect(Collectors.toList())));
        }
        request.setSelects(selectFields);
        request.setCountOnly(countOnly);

        BizDataModelResponse response = BizModelQueryServiceHelper.query(request);
        return response;
    }

    /**
     * Sets the page size to 1 on the passed request, which changes the caller's request, and takes
     * the total from the response pager; a missing pager gives 0. The query does not use
     * count-only mode.
     */
    public static int countMDD(DynamicObject dy, EPDMDataRequest oldRequest) {
        oldRequest.setSize(1);
        BizDataModelResponse response = queryMDD(dy, oldRequest, false, null);
        return null != response.getPager() ? response.getPager().getTotal() : 0;
    }

    /**
     * Runs the business-model query and reshapes the rows into maps keyed by the EPDM aliases.
     * fieldMap is built after the four-argument call because that call rewrites grouped select
     * fields to "field AS alias". Each select field adds a value only when presetToModelFieldMap
     * maps it to a model column. Responses other than 200 throw, and with widthDef an empty result
     * gives one blank row.
     */
    public static EPDMDataResponse<List<Map<String, Object>>> queryMDD(DynamicObject dy, EPDMDataRequest oldRequest, boolean widthDef) {
        Map<String, String> presetToModelFieldMap = new HashMap<>(oldRequest.getSelectFields().size());

        BizDataModelResponse response = queryMDD(dy, oldRequest, false, presetToModelFieldMap);
        // 预设值重新映射
        Map<String, String> fieldMap = new HashMap<>(oldRequest.getSelectFields().size());
        for (String fieldStr : oldRequest.getSelectFields()) {
            String[] field = fieldStr.split(" AS ");
            fieldMap.put(field[0], field.length > 1 ? field[1] : field[0]);
        }

        if (response.getCode() == 200) {
            BizResultDataSet resultDataSet = (BizResultDataSet) response.getData();
            List<Map<String, Object>> rs = new ArrayList<>(null != resultDataSet && null != resultDataSet.getRows() ? resultDataSet.getRows().size() : 0);
            if (null != resultDataSet) {
                while (resultDataSet.hasNext()) {
                    Row row = resultDataSet.next();
                    Map<String, Object> rsRow = new HashMap<>(row.size());
                    for (Map.Entry<String, String> entry : fieldMap.entrySet()) {
                        String mKey = presetToModelFieldMap.get(entry.getKey());
                        if (StringUtils.isNotEmpty(mKey)) {
                            rsRow.put(fieldMap.get(entry.getKey()), row.get(mKey));
                        }
                    }
                    rs.add(rsRow);
                }
            }
            if (widthDef && CollectionUtils.isEmpty(rs)) {
                rs = buildDefRows(oldRequest.getSelectFields(), 1, "");
            }
            EPDMDataResponse resp = new EPDMDataResponse(response.getCode(), response.getMessage());
            resp.setData(rs);
            return resp;
        }

        throw new KDBizException(response.getMessage());
    }

    /**
     * 获取多维模型的度量字段映射
     */
    public static Map<String, String> getNoFilterModelFieldMetric(Long dataModelId) {
        // Returns a map holding only the lower-cased measure key mapped to its name for
        // multidimensional non-extension models, and an empty map otherwise.
        Map<String, String> _presetToModelFieldMapContainMetric = new HashMap<>(4);
        if (IDUtils.isNotNull(dataModelId) && DataQueryIMUtils.isStruct(dataModelId)) {
            Pair<Long, Long> modelInfo = DataModelHelper.getBizModelInfo(dataModelId);
            if (null != modelInfo) {
                BizDataModelRequest request = new BizDataModelRequest(modelInfo.p1, modelInfo.p2);
                if (null != request.getBizModel() && request.getBizModel().isMultiAndNotExtModel()) {
                    _presetToModelFieldMapContainMetric.put(DimConstant.MEASURE_KEY.toLowerCase(Locale.ROOT), DimConstant.MEASURE_KEY);
                }
            }
        }
        return _presetToModelFieldMapContainMetric;
    }

    /**
     * 去除非语义指标字段
     *
     * @param numberFlagList
     * @param dataModelId
     */
    public static void removeNoMetricFields(List<String> numberFlagList, Long dataModelId) {
        // For multidimensional models, keeps only the names that equal an enabled metric's number
        // in lower case and removes the rest in place; for other models the list is left
        // unchanged.
        if (IDUtils.isNotNull(dataModelId) && DataQueryIMUtils.isStruct(dataModelId)) {
            Pair<Long, Long> modelInfo = DataModelHelper.getBizModelInfo(dataModelId);
            if (null != modelInfo) {
                BizDataModelRequest request = new BizDataModelRequest(modelInfo.p1, modelInfo.p2);
                if (null != request.getBizModel()) {
                    Set<String> metrics = request.getBizModel().getMetricFields().stream().filter(e -> e.getEnable()).map(e -> e.getNumber().toLowerCase(Locale.ROOT)).collect(Collectors.toSet());
                    numberFlagList.removeIf(e -> !metrics.contains(e));
                }
            }
        }
    }

    /**
     * Builds, without saving, a new draft numbered by the current user id, which is the shape
     * getDraftFilter looks for.
     */
    public static DynamicObject createDraftAnalysis() {
        Long id = IDService.get().genLongId();
        DynamicObject updateDy = BusinessDataServiceHelper.newDynamicObject(EpdmAnalysisEnum.getFormId());
        updateDy.set(EpdmAnalysisEnum.id.s(), id);
        updateDy.set(EpdmAnalysisEnum.number.s(), UserUtils.getUserId() + "");
        updateDy.set(EpdmAnalysisEnum.name.s(), ResManager.loadKDString("临时查询", "QueryDesignerControlHelper_1",
                "epm-epml-business", new Object[0]));
        updateDy.set(EpdmAnalysisEnum.status.s(), EpdmAnalysisStatusEnum.Temp.getCode());
        updateDy.set(EpdmAnalysisEnum.creatorid.s(), UserUtils.getUserId());

        return updateDy;
    }

    /**
     * Builds an unsaved Temp analysis that selects every permitted field of the model. The default
     * link is attached only for non-multidimensional models and is also used to find invalid
     * fields. An empty field list is a business error naming the given name. A default filter on
     * the primary-key field, or on the first field when none is marked, meets buildQueryRequest's
     * need for at least one filter row.
     */
    public static DynamicObject createTempAnalysis(Long dataModelId, String name) {
        DynamicObject model = BusinessDataServiceHelper.loadSingle(dataModelId, "epdm_dm");
        DynamicObject link = MainModelServiceHelper.getLink(null);
        long modelId = model.getLong("id");
        String type = model.getString("type.number");

        DynamicObject updateDy = createDraftAnalysis();
        updateDy.set(EpdmAnalyticsdesignFullEnum.model.s(), model);
        link = !DataQueryIMUtils.isStruct(modelId) ? link : null;
        updateDy.set(EpdmAnalysisEnum.link.s(), link);
        String linkNumber = null != link ? link.getString("number") : null;
        List<String> invalidFields = MainModelFieldServiceHelper.getInvalidFields(modelId, linkNumber, null);
        List<Map<String, Object>> fields = buildAutofillFields(dataModelId, type, invalidFields);
        if (CollectionUtils.isEmpty(fields)) {
            throw new KDBizException(String.format(ResManager.loadKDString("数据模型（%s）查询字段为空。", "QueryDesignerControlHelper_21", "epm-epml-business", new Object[0]), name));
        }
        DynamicObjectCollection analysisFields = updateDy.getDynamicObjectCollection(EpdmAnalyticsdesignFullEnum.fields.s());
        int seq = 1;
        for (Map<String, Object> field : fields) {
            DynamicObject fieldDy = new DynamicObject(analysisFields.getDynamicObjectType());
            fieldDy.set("seq", seq++);
            fieldDy.set("field", field.get("field"));
            fieldDy.set("datatype", field.get("data_type"));
            fieldDy.set("label", field.get("label"));
            fieldDy.set("iscount", "0");
            fieldDy.set("func", "");
            fieldDy.set("isnumber", "0");
            analysisFields.add(fieldDy);
        }
        // is_primary_key must hold a Boolean; the first field flagged true is chosen.
        Map<String, Object> pkField = fields.stream().filter(e -> e.containsKey("is_primary_key") && (Boolean) e.get("is_primary_key")).findFirst().orElseGet(() -> null);
        pkField = null != pkField ? pkField : fields.get(0);
        String filter_id = (String) pkField.get("id");
        String filter_field = (String) pkField.get("field");
        String filter_label = (String) pkField.get("label");
        String filter_datatype = (String) pkField.get("data_type");
        boolean isNumber = DataModelFieldDataTypeEnum.isNumberType(filter_datatype);

        List<Map<String, Object>> rows = new ArrayList<>(1);
        Map<String, Object> row = new HashMap<>(8);
        row.put("left_bracket", "");
        row.put("filter_field", filter_field);
        // A numeric key is filtered with "> 0" and any other with IS_NOT_NULL and an empty value;
        // for example, a long id column gives "id > 0".
        row.put("filter_compare", isNumber ? ">" : "IS_NOT_NULL");
        row.put("filter_datatype", filter_datatype);
        row.put("filter_label", filter_label);
        row.put("filter_value", isNumber ? "0" : "");
        row.put("right_bracket", "");
        row.put("union", "and");
        row.put("id", IDUtils.toLong(filter_id));
        rows.add(row);

        updateDy.set(EpdmAnalysisEnum.filters.s(), JSON.toJSONString(rows));

        return updateDy;
    }

}
