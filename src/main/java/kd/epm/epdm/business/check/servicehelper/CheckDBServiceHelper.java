/*
 * Reads and writes the data of a check scene's models either through the platform ORM or through a
 * remote data model service, chosen by one global setting. Each read or write entry point loads
 * the scene's route, picks the form route for the requested model type with searchFormRouteBean,
 * and throws when no route matches. ORM paths call the platform query, load, save and delete
 * helpers directly. Remote paths first rename property names in selects, filters, group and order
 * clauses to column aliases, then query by table or write through the CUD service, which hands out
 * a CUD id before each insert, bulk update or delete. Remote bulk updates and deletes clear the
 * form's entity cache once they succeed.
 */
package kd.epm.epdm.business.check.servicehelper;

import com.google.common.collect.Sets;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.BizDataModelResponse;
import kd.epm.epbs.business.mservice.BizResultDataSet;
import kd.epm.epbs.business.mservice.EPDMBatchParam;
import kd.epm.epbs.business.mservice.EPDMCUDRequest;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epbs.business.mservice.helper.BizModelQueryServiceHelper;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.DynUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.common.util.TXUtils;
import kd.epm.epdm.business.check.model.EpmlCheckBizTableRequest;
import kd.epm.epdm.business.check.model.ddl.CheckBizModelBizQueryParam;
import kd.epm.epdm.business.check.model.ddl.CheckBizModelMultParam;
import kd.epm.epdm.business.check.model.ddl.CheckBizModelQueryParam;
import kd.epm.epdm.business.check.model.ddl.IFormRouteBean;
import kd.epm.epdm.business.check.model.ddl.MainModelRouteBean;
import kd.epm.epdm.business.check.model.scene.SceneRouteBean;
import kd.epm.epdm.business.di.util.CollectionUtil;
import kd.epm.epdm.common.check.enums.CheckMainModelTypeEnum;

import org.apache.commons.lang.StringUtils;

/**
 * 核对场景数据库操作服务辅助类
 */
public class CheckDBServiceHelper {

    /**
     * Shared logger; this class writes both call traces and failures at error level.
     */
    private final static WatchLogger log = EpbsLogFactory.getWatchLogInstance(true, CheckDBServiceHelper.class);

    /**
     * Selects only the id field and gathers each row's id in query order; try-with-resources
     * closes the DataSet even when iteration fails, and no match gives an empty list.
     */
    public static List<Object> queryPrimaryKeys(Long sceneId, CheckMainModelTypeEnum mainModelType, List<QFilter> qFilterList) {
        CheckBizModelQueryParam queryParam = new CheckBizModelQueryParam(sceneId, mainModelType);
        queryParam.setSelectFieldKeys(Sets.newHashSet("id"));
        queryParam.setFilters(qFilterList);
        List<Object> rows = new ArrayList<>(16);
        try (DataSet ds = queryDataSet(queryParam)) {
            ds.forEachRemaining(row -> rows.add(row.get("id")));
        }
        return rows;
    }

    /**
     * Selects only id under a single filter; queryOne caps the query at one row, so at most one
     * row is fetched to answer the check.
     */
    public static boolean exists(Long sceneId, CheckMainModelTypeEnum mainModelType, QFilter qFilter) {
        CheckBizModelQueryParam queryParam = new CheckBizModelQueryParam(sceneId, mainModelType);
        queryParam.setSelectFieldKeys(Sets.newHashSet("id"));
        queryParam.setFilters(Collections.singletonList(qFilter));
        return null != queryOne(queryParam);
    }

    /**
     * selectFieldKeys is a comma-separated list that is added to the param's select set; an empty
     * string leaves the set empty, so queryDataSet falls back to every property of the form. A top
     * of 0 or less applies no row limit on the remote path.
     */
    public static DataSet queryDataSet(Long sceneId, CheckMainModelTypeEnum mainModelType, String selectFieldKeys, List<QFilter> qFilters, String orderBy, int top) {
        CheckBizModelQueryParam queryParam = new CheckBizModelQueryParam(sceneId, mainModelType);
        if (StringUtils.isNotEmpty(selectFieldKeys)) {
            queryParam.getSelectFieldKeys().addAll(Arrays.asList(selectFieldKeys.split(",")));
        }
        queryParam.setFilters(qFilters);
        queryParam.setOrderBy(orderBy);
        queryParam.setTop(top);
        return queryDataSet(queryParam);
    }

    /**
     * Sets top to 1 on the caller's param object, so the param stays limited afterwards; query
     * never returns null, so the Optional only tells an empty list from a filled one.
     */
    public static Row queryOne(CheckBizModelQueryParam queryParam) {
        queryParam.setTop(1);
        return Optional.of(query(queryParam)).filter(list -> !list.isEmpty()).map(list -> list.get(0)).orElse(null);
    }

    /**
     * Like queryOne, but builds full DynamicObjects through load and returns the first one, or
     * null when nothing matched.
     */
    public static DynamicObject loadSingle(CheckBizModelQueryParam queryParam) {
        queryParam.setTop(1);
        return Optional.of(load(queryParam)).filter(list -> !list.isEmpty()).map(list -> (DynamicObject) list.get(0)).orElse(null);
    }

    /**
     * Builds entity objects rather than rows: the ORM path loads them with
     * BusinessDataServiceHelper, the remote path converts a queried DataSet with
     * toDynamicObjectCollection.
     */
    public static DynamicObjectCollection load(CheckBizModelQueryParam queryParam) {
        SceneRouteBean sceneRouteBean = CheckSceneServiceHelper.loadSceneRoute(queryParam.getSceneId());
        IFormRouteBean formRouteBean = searchFormRouteBean(sceneRouteBean, queryParam.getModelType());
        if (formRouteBean == MainModelRouteBean.EMPTYROUTE) {
            log.error("未找到正确路由信息");
            throw new KDBizException(ResManager.loadKDString("未找到正确的路由信息", "CheckDBServiceHelper_1",
                    "epm-epml-business", new Object[0]));
        }

        // An empty select set is filled with every property of the form before loading, which also
        // changes the caller's param.
        if (isOrmDBType(queryParam.getSceneId())) {
            if (CollectionUtil.isEmpty(queryParam.getSelectFieldKeys())) {
                queryParam.getSelectFieldKeys().addAll(DynUtils.getDynamicTypeProperties(formRouteBean.getFormNum()));
            }
            DynamicObjectCollection ret = new DynamicObjectCollection(
                    EntityMetadataCache.getDataEntityType(formRouteBean.getFormNum()), null);
            ret.addAll(Arrays.asList(BusinessDataServiceHelper.load(formRouteBean.getFormNum(),
                    String.join(",", queryParam.getSelectFieldKeys().toArray(new String[0])),
                    queryParam.getFilters().toArray(new QFilter[0]))));
            return ret;
        } else {
            // The remote DataSet is closed inside toDynamicObjectCollection; when no fields were
            // requested, the field names come from the DataSet's own row metadata instead.
            DataSet ds = queryDataSet(queryParam);
            Set<String> fields = queryParam.getSelectFieldKeys();
            if (CollectionUtil.isEmpty(fields)) {
                fields = new LinkedHashSet<>(Arrays.asList(ds.getRowMeta().getFieldNames()));
            }
            return toDynamicObjectCollection(ds, formRouteBean.getFormNum(), fields);
        }
    }

    /**
     * Each row is persisted before the DataSet closes at the end of the try block, so the returned
     * rows stay usable after the query ends.
     */
    public static List<Row> query(CheckBizModelQueryParam queryParam) {
        List<Row> rows = new ArrayList<>(16);
        try (DataSet ds = queryDataSet(queryParam)) {
            ds.forEachRemaining(row -> rows.add(CheckDBServiceHelper.persistRow(row)));
        }
        return rows;
    }

    /**
     * Core query path shared by every read method here; it returns an open DataSet that the caller
     * must close.
     */
    public static DataSet queryDataSet(CheckBizModelQueryParam queryParam) {

        SceneRouteBean sceneRouteBean = CheckSceneServiceHelper.loadSceneRoute(queryParam.getSceneId());
        IFormRouteBean formRouteBean = searchFormRouteBean(sceneRouteBean, queryParam.getModelType());
        if (formRouteBean == MainModelRouteBean.EMPTYROUTE) {
            throw new KDBizException(ResManager.loadKDString("未找到正确的路由信息", "CheckDBServiceHelper_1",
                    "epm-epml-business", new Object[0]));
        }

        String tableName = formRouteBean.getTable();
        String link = sceneRouteBean.getLink();
        String dbRoute = sceneRouteBean.getDbRoute();

        DataSet dstDataSet;
        // ORM path: queries by form number with property names; the param's hash code serves as
        // the algorithm key of the query.
        if (isOrmDBType(queryParam.getSceneId())) {
            if (CollectionUtil.isEmpty(queryParam.getSelectFieldKeys())) {
                queryParam.getSelectFieldKeys().addAll(DynUtils.getDynamicTypeProperties(formRouteBean.getFormNum()));
            }
            dstDataSet = QueryServiceHelper.queryDataSet(Integer.toString(queryParam.hashCode()),
                    formRouteBean.getFormNum(), String.join(",", queryParam.getSelectFieldKeys()),
                    queryParam.getFilters().toArray(new QFilter[0]), queryParam.getOrderBy(),
                    queryParam.getTop());
            // With group fields, each sum field that is not itself a group field is summed, and a
            // row count is always added as a column named count.
            if (!CollectionUtil.isEmpty(queryParam.getGroupFields())) {
                GroupbyDataSet groupbyDataSet = dstDataSet.groupBy(queryParam.getGroupFields().toArray(new String[0]));
                if (!CollectionUtil.isEmpty(queryParam.getSumFields())) {
                    for (String selectField : queryParam.getSumFields()) {
                        if (!queryParam.getGroupFields().contains(selectField)) {
                            groupbyDataSet.sum(selectField);
                        }
                    }
                }
                groupbyDataSet.count("count");

                dstDataSet = groupbyDataSet.finish();
            }
        } else {
            // Remote path: property names in the select, filter, group and order clauses are
            // renamed to column aliases before the table query is sent.
            dstDataSet = queryTableDataSet(tableName,
                    link,
                    dbRoute,
                    buildSelectFields(formRouteBean, queryParam),
                    rinseFilters(formRouteBean, queryParam.getFilters()).getFilters(),
                    String.join(",", rinseGroupByFields(formRouteBean, queryParam)),
                    rinseOrderByString(formRouteBean, queryParam));
            // The remote request asks for a single page of unlimited size, so the row limit is
            // applied afterwards on the returned DataSet.
            if (queryParam.getTop() > 0) {
                dstDataSet = dstDataSet.top(queryParam.getTop());
            }
        }
        return dstDataSet;
    }

    /**
     * Queries detail rows whose pkFieldKey is in mainRecordIds, splitting the ids into batches so
     * no IN list exceeds the configured maximum. Each batch runs its own query and the results are
     * unioned into one DataSet. The param's filters are rewritten for every batch and keep the
     * last batch's filters afterwards.
     */
    public static DataSet batchQueryDetailDataSet(String pkFieldKey,
                                                  Collection<?> mainRecordIds,
                                                  CheckBizModelQueryParam detailQueryParam) {
        // The system property orm.opt.in.maxsize defaults to 60000, giving batches of 59999 ids.
        int batchSize = Integer.getInteger("orm.opt.in.maxsize", 60000) - 1;

        List<DataSet> detailDataSets = new ArrayList<>(16);
        // Copies the caller's filters first, since the param's own filter list is cleared and
        // refilled for each batch.
        List<QFilter> filters = new ArrayList<>(detailQueryParam.getFilters());
        batchConsumeInByMaxSize(mainRecordIds, batchSize, recordIds -> {
            detailQueryParam.getFilters().clear();
            if (CollectionUtils.isNotEmpty(recordIds)) {
                detailQueryParam.getFilters().add(new QFilter(pkFieldKey, "in", recordIds));
                detailQueryParam.getFilters().addAll(filters);// 查询参数过滤
            } else {
                // With no ids, a filter comparing 1 with 0 is added, which no row satisfies, so
                // the result is an empty DataSet with the usual columns rather than an unfiltered
                // query.
                detailQueryParam.getFilters().add(new QFilter("1", "=", 0));
            }
            detailDataSets.add(queryDataSet(detailQueryParam));
        });
        // batchConsumeInByMaxSize calls the consumer at least once, even for an empty collection,
        // so there is always a first DataSet to take.
        DataSet detailDataSet = detailDataSets.remove(0);
        if (!detailDataSets.isEmpty()) {
            detailDataSet = detailDataSet.union(detailDataSets.toArray(new DataSet[0]));

            // The union does not keep a shared order across batches, so the order is applied
            // again; a single batch keeps the order its own query produced.
            if (StringUtils.isNotBlank(detailQueryParam.getOrderBy())) {
                detailDataSet = detailDataSet.orderBy(detailQueryParam.getOrderBy().split(","));
            }
        }

        return detailDataSet;
    }

    /**
     * Feeds the collection to the consumer in slices of at most batchSize. An empty or null
     * collection is passed once as it is, and a collection smaller than batchSize is passed whole.
     * Otherwise slices are taken as subList views of a copy; for example, 130000 items with
     * batchSize 59999 give slices [0,59999), [59999,119998) and [119998,130000). The batchSize
     * must be positive, or the slicing loop never advances.
     */
    public static <T> void batchConsumeInByMaxSize(Collection<T> dataCollection,
                                                   int batchSize,
                                                   kd.bos.dataentity.Consumer<Collection<T>> consumer) {
        if (CollectionUtils.isEmpty(dataCollection)) {
            consumer.accept(dataCollection);
        } else {
            log.error("batchConsumeInByMaxSize：" + batchSize);
            if (dataCollection.size() < batchSize) {
                consumer.accept(dataCollection);
            } else {
                List<T> dataList = new ArrayList<>(dataCollection);
                List<T> batch = null;
                for (int startIndex = 0; startIndex < dataList.size(); startIndex += batchSize) {
                    int endIndex = startIndex + batchSize;
                    if (endIndex > dataList.size()) {
                        endIndex = dataList.size();
                    }
                    batch = dataList.subList(startIndex, endIndex);
                    consumer.accept(batch);
                }
            }
        }
    }

    /**
     * An empty or null row collection returns success code 200 without looking up a route. The ORM
     * path saves the objects directly; the remote path turns them into column maps and inserts
     * them through the CUD service.
     */
    public static EPDMDataResponse<List<Map<String, Object>>> insert(CheckBizModelMultParam multParam, Collection<DynamicObject> rows) {
        EPDMDataResponse<List<Map<String, Object>>> response = new EPDMDataResponse<>(200, "");
        if (CollectionUtil.isEmpty(rows)) {
            return response;
        }
        SceneRouteBean sceneRouteBean = CheckSceneServiceHelper.loadSceneRoute(multParam.getSceneId());
        IFormRouteBean formRouteBean = searchFormRouteBean(sceneRouteBean, multParam.getModelType());
        if (formRouteBean == MainModelRouteBean.EMPTYROUTE) {
            throw new KDBizException(ResManager.loadKDString("未找到正确的路由信息", "CheckDBServiceHelper_1",
                    "epm-epml-business", new Object[0]));
        }
        if (isOrmDBType(multParam.getSceneId())) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        } else {
            response = insertCURDRows(formRouteBean.getDataModelId(), sceneRouteBean.getLink(),
                    sceneRouteBean.getDbRoute(), convertCURDRows(rows));
        }
        return response;
    }

    /**
     * On the remote path, update replaces rows: it deletes every row whose primary key matches one
     * of the given objects, then inserts all of them again. The metadata and primary key come from
     * the first object, so all rows must share one entity type.
     */
    public static EPDMDataResponse<List<Map<String, Object>>> update(CheckBizModelMultParam multParam, Collection<DynamicObject> rows) {
        EPDMDataResponse<List<Map<String, Object>>> response = new EPDMDataResponse<>(200, "");
        if (CollectionUtil.isEmpty(rows)) {
            return response;
        }
        SceneRouteBean sceneRouteBean = CheckSceneServiceHelper.loadSceneRoute(multParam.getSceneId());
        IFormRouteBean formRouteBean = searchFormRouteBean(sceneRouteBean, multParam.getModelType());
        if (formRouteBean == MainModelRouteBean.EMPTYROUTE) {
            throw new KDBizException(ResManager.loadKDString("未找到正确的路由信息", "CheckDBServiceHelper_1",
                    "epm-epml-business", new Object[0]));
        }
        if (isOrmDBType(multParam.getSceneId())) {
            SaveServiceHelper.update(rows.toArray(new DynamicObject[0]));
        } else {
            DynamicObjectType metadata = rows.iterator().next().getDynamicObjectType();
            ISimpleProperty primaryKey = (ISimpleProperty) metadata.getPrimaryKey();

            // 先删除再新增
            List<EPDMFilter> filters = Collections.singletonList(
                    new EPDMFilter(primaryKey.getAlias(), "in", rows.stream().map(DataEntityBase::getPkValue).collect(
                            Collectors.toSet())));
            // The delete runs in its own new transaction, so it stays committed even if the insert
            // that follows fails.
            EPDMDataResponse<Map<String, Object>> delResult = deleteCURDData(formRouteBean.getDataModelId(),
                    sceneRouteBean.getLink(), sceneRouteBean.getDbRoute(), filters);

            // A failed delete returns code 500 with the delete's message and skips the insert.
            if (!delResult.isSuccess()) {
                response.setCode(500);
                response.setMessage(delResult.getMessage());
                return response;
            }

            // insert resolves the route again and goes down the same remote branch, assigning ids
            // to rows whose primary key is empty.
            response = insert(multParam, rows);
        }
        return response;
    }

    /**
     * Applies each pair of field values and filter as one update statement under a single CUD id
     * obtained first. Field names are mapped to aliases and each filter is serialized after its
     * names are renamed. Statements are sent in chunks of 10000, plus a final call for the rest;
     * the form's entity cache is cleared after that final call succeeds.
     */
    public static EPDMDataResponse<Map<String, Object>> updateMult(CheckBizModelMultParam multParam, List<Pair<Map<String, Object>, QFilter>> params) {
        EPDMDataResponse<Map<String, Object>> response = new EPDMDataResponse<>(200, "");
        if (params == null || params.isEmpty()) {
            return response;
        }
        SceneRouteBean sceneRouteBean = CheckSceneServiceHelper.loadSceneRoute(multParam.getSceneId());
        IFormRouteBean formRouteBean = searchFormRouteBean(sceneRouteBean, multParam.getModelType());
        if (formRouteBean == MainModelRouteBean.EMPTYROUTE) {
            throw new KDBizException(ResManager.loadKDString("未找到正确的路由信息", "CheckDBServiceHelper_1",
                    "epm-epml-business", new Object[0]));
        }

        String dbRoute = sceneRouteBean.getDbRoute();

        EPDMCUDRequest request = new EPDMCUDRequest();
        request.setApp("epm");
        request.setAction("U");
        request.setModel(IDUtils.toString(formRouteBean.getDataModelId()));
        // Without a scene link, the number of the default link is used; without a database route,
        // the default route is used.
        request.setLink(StringUtils.isNotEmpty(sceneRouteBean.getLink()) ? sceneRouteBean.getLink() : CheckDDLServiceHelper.getDefaultLink().getString("number"));
        request.setDbRoute(StringUtils.isNotEmpty(dbRoute) ? dbRoute : CheckDDLServiceHelper.getDefaultDBRounte());
        request.setPkey(GlobalIdUtil.genStringId());
        EPDMDataResponse<Map<String, Object>> CUDidResponse = invokeDataModelCUDService("createMultCUDid", Collections.singletonList(request));
        if (CUDidResponse == null) {
            throw new KDBizException("CUDidResponse is null");
        }
        List<EPDMBatchParam> batchParams = new ArrayList<>(16);
        for (Pair<Map<String, Object>, QFilter> paramPair : params) {
            EPDMBatchParam param = new EPDMBatchParam();
            param.setAct("U");
            param.setType(2);
            param.setSets(rinseFieldValues(formRouteBean, paramPair.p1));
            param.setExpress(rinseFilters(formRouteBean, Collections.singletonList(paramPair.p2)).toFilter().toSerializedString());
            batchParams.add(param);

            // A full chunk is sent at once and the list is reset; a failed chunk throws, so later
            // chunks are not sent.
            if (batchParams.size() >= 10000) {
                response = invokeDataModelCUDService("updateMult", ((Map) CUDidResponse.getData()).get("CUDid"), batchParams);
                batchParams.clear();
                if (response != null && !response.isSuccess()) {
                    throw new KDBizException("updateMult error : " + response.getMessage());
                }
            }
        }

        // Sends the remaining statements; with exactly 20000 pairs, both chunks go out inside the
        // loop and this call carries an empty list.
        response = invokeDataModelCUDService("updateMult", ((Map) CUDidResponse.getData()).get("CUDid"), batchParams);
        if (response != null && response.isSuccess()) {
            SaveServiceHelper.clearDataEntityCache(formRouteBean.getFormNum());
        }
        return response;
    }

    /**
     * Convenience form of updateMult for a single set of field values under one filter.
     */
    public static EPDMDataResponse<Map<String, Object>> update(CheckBizModelMultParam multParam, Map<String, Object> fieldValues, QFilter qFilter) {
        return updateMult(multParam, Collections.singletonList(Pair.onePair(fieldValues, qFilter)));
    }

    /**
     * Renames each key that is a property of the form to that property's alias, keeping the case
     * of the alias; keys that are not properties pass through unchanged. For example, a property
     * named amount whose alias is famount turns {amount: 5} into {famount: 5}.
     */
    private static Map<String, Object> rinseFieldValues(IFormRouteBean formRouteBean, Map<String, Object> fieldValues) {
        Map<String, Object> fieldValueNew = new HashMap<>(16);
        DataEntityPropertyCollection properties = BusinessDataServiceHelper.newDynamicObject(formRouteBean.getFormNum()).getDataEntityType().getProperties();
        fieldValues.forEach((k, v) -> {
            if (properties.containsKey(k)) {
                fieldValueNew.put(((IDataEntityProperty) properties.get(k)).getAlias(), v);
            } else {
                fieldValueNew.put(k, v);
            }
        });
        return fieldValueNew;
    }

    /**
     * An empty or null filter list does nothing and returns 200, so this method never deletes all
     * rows without a condition.
     */
    public static EPDMDataResponse<Map<String, Object>> delete(CheckBizModelMultParam multParam, List<EPDMFilter> filters) {
        EPDMDataResponse<Map<String, Object>> response = new EPDMDataResponse<>(200, "");
        if (CollectionUtil.isEmpty(filters)) {
            return response;
        }

        SceneRouteBean sceneRouteBean = CheckSceneServiceHelper.loadSceneRoute(multParam.getSceneId());
        IFormRouteBean formRouteBean = searchFormRouteBean(sceneRouteBean, multParam.getModelType());
        if (formRouteBean == MainModelRouteBean.EMPTYROUTE) {
            throw new KDBizException(ResManager.loadKDString("未找到正确的路由信息", "CheckDBServiceHelper_1",
                    "epm-epml-business", new Object[0]));
        }

        if (isOrmDBType(multParam.getSceneId())) {
            // ORM path: each EPDMFilter is converted to a QFilter with toQFilter(false) before the
            // platform delete.
            DeleteServiceHelper.delete(formRouteBean.getFormNum(),
                    filters.stream().map(e -> e.toQFilter(false)).toArray(QFilter[]::new));
        } else {
            // The field names of the caller's filters are rewritten in place to lower-case aliases
            // before the remote delete.
            response = deleteCURDData(formRouteBean.getDataModelId(),
                    sceneRouteBean.getLink(), sceneRouteBean.getDbRoute(), rinseEPDMFilters(formRouteBean, filters));
            if (response.isSuccess()) {
                SaveServiceHelper.clearDataEntityCache(formRouteBean.getFormNum());
            }
        }
        return response;
    }

    /**
     * Sends one stream query against a physical table and returns its result set. An empty select
     * set lets the request build its own default selection. A page size of Integer.MAX_VALUE keeps
     * the whole result in a single page, and a failed response is thrown as a business exception
     * with the service's message.
     */
    public static BizResultDataSet queryTableDataSet(String tableName, String link, String dbRoute,
                                                     Set<BizDataModelRequest.SelectField> selectFields,
                                                     List<QFilter> filters, String group, String orderBy) {
        EpmlCheckBizTableRequest bizTableRequest = new EpmlCheckBizTableRequest(tableName, dbRoute, link);
        bizTableRequest.setFilters(filters);

        if (CollectionUtil.isEmpty(selectFields)) {
            bizTableRequest.buildSelectField(null, true);
        } else {
            selectFields.forEach(bizTableRequest::addSelectField);
        }
        bizTableRequest.setGroup(group);
        bizTableRequest.setOrderBy(orderBy);
        bizTableRequest.getPager().setPageSize(Integer.MAX_VALUE);
        BizDataModelResponse response = BizModelQueryServiceHelper.queryStream(bizTableRequest);

        if (!response.isSuccess()) {
            throw new KDBizException(response.getMessage());
        }
        return (BizResultDataSet) response.getData();
    }

    /**
     * Turns entity objects into maps keyed by lower-case column alias, as the remote insert
     * expects. Only properties with an alias are kept, leaving out child collections and
     * reference-id primary key fields. Referenced objects become their primary key values and
     * dates become java.sql.Timestamp. Rows are converted on a parallel stream, so each map is
     * built independently.
     */
    private static List<Map<String, Object>> convertCURDRows(Collection<DynamicObject> rows) {
        DynamicObjectType metadata = rows.iterator().next().getDynamicObjectType();
        ISimpleProperty primaryKey = (ISimpleProperty) metadata.getPrimaryKey();

        // Property metadata comes from the first row only, so every row must share its type; rows
        // is known to be non-empty because insert returns early on empty input.
        Set<IDataEntityProperty> properties = metadata.getProperties().stream()
                .filter(p -> !kd.bos.util.StringUtils.isEmpty(p.getAlias())
                        && !(p instanceof DynamicCollectionProperty)
                        && !(p instanceof PKFieldProp && ((PKFieldProp) p).isRefId()))
                .collect(Collectors.toSet());
        // Locale.ENGLISH keeps lower-casing independent of the server's default locale.
        return rows.parallelStream().map(row -> {
            Map<String, Object> rowMap = new HashMap<>(properties.size());
            for (IDataEntityProperty property : properties) {
                Object value = row.get(property.getName());
                if (value instanceof DynamicObject) {
                    rowMap.put(property.getAlias().toLowerCase(Locale.ENGLISH), ((DynamicObject) value).getPkValue());
                } else if (value instanceof Date) {
                    rowMap.put(property.getAlias().toLowerCase(Locale.ENGLISH), new Timestamp(((Date) value).getTime()));
                } else {
                    rowMap.put(property.getAlias().toLowerCase(Locale.ENGLISH), value);
                }
            }

            Object pkValue = row.get(primaryKey.getName());
            // A missing or empty primary key gets a fresh global long id, so every inserted row
            // carries a key.
            if (pkValue == null || IDUtils.isNull(IDUtils.toLong2(pkValue))) {
                rowMap.put(primaryKey.getAlias().toLowerCase(Locale.ENGLISH), GlobalIdUtil.genGlobalLongId());
            }
            return rowMap;
        }).collect(Collectors.toList());
    }

    /**
     * Inserting takes two calls: createMultCUDid registers a request for this model, link and
     * route, then actionMult sends the rows with the returned CUD id and the same pkey.
     */
    private static EPDMDataResponse<List<Map<String, Object>>> insertCURDRows(long dataModelId, String link,
                                                                              String dbRoute, List<Map<String, Object>> rows) {
        EPDMCUDRequest request = new EPDMCUDRequest();
        request.setApp("epm");
        request.setAction("C");
        request.setModel(IDUtils.toString(dataModelId));
        request.setLink(StringUtils.isNotEmpty(link) ? link : CheckDDLServiceHelper.getDefaultLink().getString("number"));
        request.setDbRoute(StringUtils.isNotEmpty(dbRoute) ? dbRoute : CheckDDLServiceHelper.getDefaultDBRounte());
        request.setPkey(GlobalIdUtil.genStringId());
        // invokeDataModelCUDService already throws on a failed response; this check covers a null
        // response, which it returns as it is.
        EPDMDataResponse<Map<String, Object>> CUDidResponse = invokeDataModelCUDService("createMultCUDid", Collections.singletonList(request));
        if (CUDidResponse == null) {
            throw new KDBizException("CUDidResponse is null");
        }
        Map<String, Object> params = new HashMap<>(16);
        params.put("CUDid", ((Map) CUDidResponse.getData()).get("CUDid"));
        params.put("pkey", request.getPkey());
        params.put("rows", rows);
        return invokeDataModelCUDService("actionMult", Collections.singletonList(params));
    }

    /**
     * Deletes rows through the CUD service inside a new transaction, separate from any transaction
     * the caller is in. A CUD id is created for the filtered delete request, then the delete call
     * uses it. The AtomicReference carries the result out of the transaction lambda.
     */
    private static EPDMDataResponse<Map<String, Object>> deleteCURDData(long dataModelId, String link,
                                                                        String dbRoute, List<EPDMFilter> filters) {
        AtomicReference<EPDMDataResponse<Map<String, Object>>> response = new AtomicReference<>();
        TXUtils.requiresNew(tx -> {
            EPDMCUDRequest request = new EPDMCUDRequest();
            request.setApp("epdm");
            request.setAction("D");
            request.setModel(IDUtils.toString(dataModelId));
            request.setLink(StringUtils.isNotEmpty(link) ? link : CheckDDLServiceHelper.getDefaultLink().getString("number"));
            request.setDbRoute(StringUtils.isNotEmpty(dbRoute) ? dbRoute : CheckDDLServiceHelper.getDefaultDBRounte());
            // With no filters, none are set on the request.
            if (!CollectionUtil.isEmpty(filters)) {
                request.setFilters(filters);
            }
            EPDMDataResponse<Map<String, Object>> res = invokeDataModelCUDService("createCUDid", request);
            Map<String, Object> params = new HashMap<>(1);
            params.put("CUDid", ((Map) res.getData()).get("CUDid"));
            response.set(invokeDataModelCUDService("delete", params));
        });

        return response.get();
    }

    /**
     * Builds the remote select list. A business query param supplies its own fields; otherwise
     * either the requested keys or all properties of the form are mapped to alias/name pairs,
     * skipping properties without an alias, child collections and reference-id primary keys.
     */
    private static Set<BizDataModelRequest.SelectField> buildSelectFields(IFormRouteBean formRouteBean,
                                                                          CheckBizModelQueryParam queryParam) {
        Set<BizDataModelRequest.SelectField> result = new LinkedHashSet<>(16);
        DataEntityPropertyCollection properties = BusinessDataServiceHelper.newDynamicObject(formRouteBean.getFormNum()).getDataEntityType().getProperties();
        if (queryParam instanceof CheckBizModelBizQueryParam) {
            result.addAll(((CheckBizModelBizQueryParam) queryParam).getSelectFields());
        } else {
            Consumer<IDataEntityProperty> mapper = p -> {
                if (!StringUtils.isEmpty(p.getAlias())
                        && !(p instanceof DynamicCollectionProperty)
                        && !(p instanceof PKFieldProp && ((PKFieldProp) p).isRefId())) {
                    BizDataModelRequest.SelectField selectField = new BizDataModelRequest.SelectField(p.getAlias(), p.getName());
                    // A property listed in the sum fields is selected with SUM, matching the
                    // grouping added by rinseGroupByFields.
                    if (queryParam.getSumFields().contains(p.getName())) {
                        selectField.setFunc("SUM");
                    }
                    result.add(selectField);
                }
            };

            if (CollectionUtils.isNotEmpty(queryParam.getSelectFieldKeys())) {
                // Only the part of a key before its first dot is looked up, so org.name selects
                // the org property.
                queryParam.getSelectFieldKeys().stream().filter(StringUtils::isNotEmpty)
                        .map(p -> (IDataEntityProperty) properties.get(p.split("\\.")[0].trim()))
                        .forEachOrdered(mapper::accept);
            } else {
                properties.forEach(mapper::accept);
            }
        }

        // Grouping without sums adds a count of fid under the name count; grouping with sums adds
        // no count column.
        if (CollectionUtils.isNotEmpty(queryParam.getGroupFields()) && CollectionUtils.isEmpty(queryParam.getSumFields())) {
            // 需要统计总数
            result.add(new BizDataModelRequest.SelectField("fid", "count", "COUNT"));
        }

        return result;
    }

    /**
     * Maps each group field to its column alias; names that are not properties of the form are
     * dropped.
     */
    private static List<String> rinseGroupByFields(IFormRouteBean formRouteBean, CheckBizModelQueryParam queryParam) {
        List<String> result = new ArrayList<>(16);
        if (!CollectionUtil.isEmpty(queryParam.getGroupFields())) {
            DataEntityPropertyCollection properties = BusinessDataServiceHelper.newDynamicObject(formRouteBean.getFormNum()).getDataEntityType().getProperties();
            queryParam.getGroupFields().forEach(f -> {
                IDataEntityProperty property = (IDataEntityProperty) properties.get(f);
                if (property != null) {
                    result.add(property.getAlias());
                }
            });
        }
        return result;
    }

    /**
     * Rewrites an order clause into column aliases, keeping asc and desc words as given. Each
     * comma part is split on spaces and each word cut before its first dot. For example, with
     * aliases famount and forg, "amount desc,org.name" builds "famount desc ,forg ," and loses its
     * last comma, giving "famount desc ,forg ". An empty order clause returns null.
     */
    private static String rinseOrderByString(IFormRouteBean formRouteBean, CheckBizModelQueryParam queryParam) {
        if (StringUtils.isNotEmpty(queryParam.getOrderBy())) {
            StringBuilder sb = new StringBuilder();
            DataEntityPropertyCollection properties = BusinessDataServiceHelper
                    .newDynamicObject(formRouteBean.getFormNum()).getDataEntityType().getProperties();
            Arrays.stream(queryParam.getOrderBy().split(",")).forEach(s -> {
                if (StringUtils.isNotEmpty(s)) {
                    Arrays.stream(s.split(" ")).forEach(f -> {
                        f = f.split("\\.")[0];
                        // The word desc is never looked up, so it is appended as written; words
                        // that are not properties are appended unchanged.
                        if (!StringUtils.isEmpty(f) && properties.get(f) != null && !"desc".equals(f)) {
                            sb.append(((IDataEntityProperty) properties.get(f)).getAlias());
                        } else {
                            sb.append(f);
                        }
                        sb.append(" ");
                    });
                    sb.append(",");
                }
            });
            return sb.substring(0, sb.length() - 1);
        }
        return null;
    }

    /**
     * Renames filter properties to column aliases and collects them in one builder. The QFilter
     * objects passed in are changed in place. The top-level property gets a lower-case alias; each
     * filter from recombine and each of its nested filters gets its alias as stored.
     */
    private static QFBuilder rinseFilters(IFormRouteBean formRouteBean, List<QFilter> filters) {
        QFBuilder qfBuilder = new QFBuilder();
        if (!CollectionUtil.isEmpty(filters)) {
            DataEntityPropertyCollection properties = BusinessDataServiceHelper.newDynamicObject(formRouteBean.getFormNum()).getDataEntityType().getProperties();
            filters.forEach(p -> {
                IDataEntityProperty property = (IDataEntityProperty) properties.get(p.getProperty());
                if (property != null) {
                    p.__setProperty(property.getAlias().toLowerCase(Locale.ENGLISH));
                }
                List<QFilter> qfs = p.recombine();
                for (QFilter qf : qfs) {
                    IDataEntityProperty property1 = (IDataEntityProperty) properties.get(qf.getProperty());
                    if (property1 != null) {
                        qf.__setProperty(property1.getAlias());
                    }
                    //处理内嵌过滤器的情况
                    qf.getNests(true).forEach(q->{
                        // Nested filters are renamed too, so conditions combined under a filter
                        // also use column names.
                        IDataEntityProperty property2 = (IDataEntityProperty) properties.get(q.getFilter().getProperty());
                        if (property2 != null) {
                            q.getFilter().__setProperty(property2.getAlias());
                        }
                    });
                    qfBuilder.add(qf);
                }
            });
        }
        return qfBuilder;
    }

    /**
     * Renames each filter's field to its lower-case alias, then does the same for the filters
     * directly in its and and or lists; only that one level of children is visited. The list is
     * changed in place and returned.
     */
    private static List<EPDMFilter> rinseEPDMFilters(IFormRouteBean formRouteBean, List<EPDMFilter> filters) {
        if (!CollectionUtil.isEmpty(filters)) {
            DataEntityPropertyCollection properties = BusinessDataServiceHelper.newDynamicObject(
                    formRouteBean.getFormNum()).getDataEntityType().getProperties();
            filters.forEach(epf -> {
                IDataEntityProperty property = (IDataEntityProperty) properties.get(epf.getField());
                if (property != null) {
                    epf.setField(property.getAlias().toLowerCase(Locale.ENGLISH));
                }

                if (null != epf.getAnd() && !epf.getAnd().isEmpty()) {
                    for (EPDMFilter q1 : epf.getAnd()) {
                        property = (IDataEntityProperty) properties.get(q1.getField());
                        if (property != null) {
                            q1.setField(property.getAlias().toLowerCase(Locale.ENGLISH));
                        }
                    }
                }
                if (null != epf.getOr() && !epf.getOr().isEmpty()) {
                    for (EPDMFilter q1 : epf.getOr()) {
                        property = (IDataEntityProperty) properties.get(q1.getField());
                        if (property != null) {
                            q1.setField(property.getAlias().toLowerCase(Locale.ENGLISH));
                        }
                    }
                }
            });
        }
        return filters;
    }

    /**
     * Picks the form route of the scene that matches the model type. A null or unhandled type
     * gives MainModelRouteBean.EMPTYROUTE, which callers compare by identity to decide whether to
     * throw.
     */
    public static IFormRouteBean searchFormRouteBean(SceneRouteBean sceneRouteBean, CheckMainModelTypeEnum modeltype) {
        if (modeltype == null)
            return MainModelRouteBean.EMPTYROUTE;
        switch (modeltype) {
            case VOURCHER:
                return sceneRouteBean.getVoucherModelRouteBean();
            case CHECKDETAIL:
                return sceneRouteBean.getCheckDetailReportFormRouteBean();
            case CHECKSUM:
                return sceneRouteBean.getCheckSumReportFormRouteBean();
            case BALANCE:
                return sceneRouteBean.getBalanceModelRouteBean();
            case ELIMINATE:
                return sceneRouteBean.getElimRouteBean();
            default:
                return MainModelRouteBean.EMPTYROUTE;
        }
    }

    /**
     * Calls a method of the remote DataModelCUDService, passing paras as its arguments. Every call
     * is logged with its response and arguments. A non-successful response is logged again and
     * thrown as a business exception; a null response is returned as it is.
     */
    public static <T> EPDMDataResponse<T> invokeDataModelCUDService(String methodName, Object... paras) {
        EPDMDataResponse<T> response = CheckDDLServiceHelper.invokeEPDMDataBizService("DataModelCUDService", methodName, paras);
        log.error(String.format(ResManager.loadKDString("调用数据模型增删改服务：{%1$s}，参数为{%2$s}。",
                        "CheckDBServiceHelper_3", "epm-epml-business", new Object[0]),
                response, Arrays.toString(paras)));

        if (response != null && !response.isSuccess()) {
            log.error(String.format(ResManager.loadKDString("调用数据模型增删改服务失败：{%1$s}，参数为{%2$s}。",
                            "CheckDBServiceHelper_2", "epm-epml-business", new Object[0]),
                    response, Arrays.toString(paras)));

            throw new KDBizException(String.format(ResManager.loadKDString("调用数据模型增删改服务失败：{%1$s}，参数为{%2$s}。",
                            "CheckDBServiceHelper_2", "epm-epml-business", new Object[0]),
                    response, Arrays.toString(paras)));
        }
        return response;
    }

    /**
     * Reads the scene route again on every call.
     */
    public static String queryDBRoute(long sceneId) {
        return CheckSceneServiceHelper.loadSceneRoute(sceneId).getDbRoute();
    }

    public static String queryDBLink(long sceneId) {
        return CheckSceneServiceHelper.loadSceneRoute(sceneId).getLink();
    }

    /**
     * AbstractRow 持久化后返回，其他行原样返回
     */
    public static Row persistRow(Row row) {
        // query applies this to each row before its try-with-resources block closes the DataSet.
        return row instanceof AbstractRow ? (Row) ((AbstractRow) row).persist() : row;
    }

    //是否orm数据库
    public static boolean isOrmDBType(long sceneId) {
        // Reads the boolean setting CHECK_DB_ORM with owner id 0; true sends the callers in this
        // class down the ORM branch, false down the remote service branch.
        return ParamSettingServiceHelper.getBoolean(0L, "CHECK_DB_ORM");
    }

    // 将DataSet换成DynamicObjectCollection 集合
    public static DynamicObjectCollection toDynamicObjectCollection(DataSet ds,
                                                                    String entityName, Set<String> selectFields) {
        // Builds one new entity object per row and copies each selected field that is a property
        // of the entity; other fields, including dotted paths, are skipped. A basedata field gets
        // an empty referenced object holding only the row's value as its primary key. The DataSet
        // is closed in finally even on failure. loadRefence then fills all references in one call
        // after every row is built.
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        DynamicObjectCollection ret = new DynamicObjectCollection(type, null);
        try {
            ds.forEachRemaining(row -> {
                DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject(entityName);
                for (String selectField : selectFields) {
                    DynamicProperty property = type.getProperty(selectField);
                    if (property == null) {
                        continue;
                    }
                    // 基础资料特殊处理
                    if (property instanceof BasedataProp) {
                        BasedataProp basedataProp = (BasedataProp) property;
                        String baseEntityId = basedataProp.getBaseEntityId();
                        DynamicObject referenceData = BusinessDataServiceHelper.newDynamicObject(baseEntityId);
                        referenceData.set(referenceData.getDynamicObjectType().getPrimaryKey().getName(), row.get(selectField));
                        dyn.set(selectField, referenceData);
                    } else {
                        dyn.set(selectField, row.get(selectField));
                    }
                }
                ret.add(dyn);
            });
        } finally {
            ds.close();
        }
        BusinessDataServiceHelper.loadRefence(ret.toArray(), type);
        return ret;
    }
}
