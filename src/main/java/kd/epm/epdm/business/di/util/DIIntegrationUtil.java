/*
 * Static helpers that data-integration code uses to read scheme settings, resolve target-model
 * dimensions and members, match source rows against mapping conditions, inspect tables and record
 * ETL progress. Most lookups branch on the application number. EMR reads the in-process model and
 * member caches; CM, BGMD and RPT go through DISpiServiceLoader services, AppBizServiceHelper
 * proxies or fixed dimension-name tables; any other application falls through to empty, null or
 * default results. Scheme, route and clearing settings come from epdm_* entities through the query
 * and business-data service helpers. Methods build on each other: getLevelTableFYAndPeriod uses
 * getDimenNumberByType, getDimName uses getDimenNumberById, and getAllDimPair produces the
 * attribute maps that getDimAndExtendAttr classifies. The class keeps no mutable fields; reuse
 * across calls comes from the ThreadCache entries in getDimenNumberById, and
 * updateEtlRunningStatus also writes the application cache.
 */
package kd.epm.epdm.business.di.util;

import com.alibaba.fastjson.JSONObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.FieldInfo;
import kd.bos.db.datasource.DBConfig;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.di.spi.CheckListEnum;
import kd.epm.epbs.business.di.spi.DISpiServiceLoader;
import kd.epm.epbs.business.model.bizmodel.BizModelMemberServiceHelper;
import kd.epm.epbs.business.model.member.bean.MemberScope;
import kd.epm.epbs.business.mservice.AppBizServiceHelper;
import kd.epm.epbs.business.mservice.BizDataModelResponse;
import kd.epm.epbs.business.mservice.BizTableRequest;
import kd.epm.epbs.business.mservice.helper.BizModelQueryServiceHelper;
import kd.epm.epbs.common.cache.helper.AppCacheServiceHelper;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.database.AbsDataSource;
import kd.epm.epbs.common.database.DDLWrapper;
import kd.epm.epbs.common.database.DDLWrapperFactory;
import kd.epm.epbs.common.database.EpbsDataSourceFactory;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.MemberDataTypeEnum;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.relation.RelationTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.epdm.EtlUtil;
import kd.epm.epdm.business.di.bo.DIDimMappingBO;
import kd.epm.epdm.business.di.bo.DIImportModelOtherBO;
import kd.epm.epdm.business.di.ctx.DICompare;
import kd.epm.epdm.business.di.ctx.DIIIntegrateContext;
import kd.epm.epdm.business.di.ctx.DIMappedBuilder;
import kd.epm.epdm.business.di.ctx.DIMappedRow;
import kd.epm.epdm.business.di.ctx.DIMappedRowSrc;
import kd.epm.epdm.business.di.ctx.IRow;
import kd.epm.epdm.business.di.enums.ISImpModeEnum;
import kd.epm.epdm.business.di.enums.MapScopeEnum;
import kd.epm.epdm.business.di.membermap.DIMemberMapHelper;
import kd.epm.epdm.business.di.membermap.model.MDModel;
import kd.epm.epdm.business.di.membermap.model.ModelInfo;
import kd.epm.epdm.business.quota.helper.QuotaHelper;
import kd.epm.epdm.common.enums.ETLStatusEnum;
import kd.epm.epdm.common.enums.MemberTypeEnum;

public class DIIntegrationUtil {

    /**
     * Used for the warning written after a table is dropped and for errors logged just before an
     * exception is rethrown.
     */
    private static final Log log =  LogFactory.getLog(DIIntegrationUtil.class);

    private static final String IGNORE = "IGNORE";

    /**
     * Wildcard key in the mapping index. A null cell in a row is compared as this value, and
     * exact-match entries stored under it apply to every row value.
     */
    private static final String ALL = "*";


    /**
     * 通过导入方式 - 数据清理
     * @param app - AppTypeEnum
     * @param specialDimMembers - 导入方式的- 年度，期间，版本，币种中的成员
     */
    public static String clearDataByImportMode(String app, Pair<Long, String> model, Pair<Long, String> busModel, Pair<Long, String> schemePair,
                                               Map<String, List<String>> specialDimMembers){
        return "";
    }

    /**
     * Groups the clearing-range configs of one import mode by dimension number, one MemberScope
     * per config row. Returns an empty map, never null, when the import mode has no configs, so
     * callers can iterate the result directly.
     */
    public static Map<String, List<MemberScope>> selOtherDimMemberRange(Long importModeId) {
        Map<String, List<MemberScope>> memberRangeMap = new HashMap<>(16);
        QFilter qf = new QFilter("importmode","=", importModeId);
        DynamicObject[] configs = BusinessDataServiceHelper.load("epdm_dicleardataconfig", "dimmemberid,dimtype,membernumber,scope,scopetype",
                new QFilter[]{qf});
        if (configs == null || configs.length == 0) {
            return memberRangeMap;
        }
        for (DynamicObject dynamicObject : configs) {
            String dimNumber = dynamicObject.getString("dimtype");
            long memberId = dynamicObject.getLong("dimmemberid");
            int scope = dynamicObject.getInt("scope");
            String memberNumber = dynamicObject.getString("membernumber");
            String memberType = dynamicObject.getString("scopetype");
            // computeIfAbsent creates each dimension's list on first use, so several configs for
            // the same dimension collect in load order. The scopetype string goes through
            // MemberTypeEnum.isMemberType before it is handed to MemberScope.of.
            memberRangeMap.computeIfAbsent(dimNumber, key -> new ArrayList<>(16))
                    .add(MemberScope.of(memberId, memberNumber, scope, MemberTypeEnum.isMemberType(memberType)));
        }
        return memberRangeMap;
    }

    /**
     *
     * @param schemeId - 方案ID
     * @return 替换模式 Long  追加模式 null
     */
    public static Long getReplaceImportMode(Long schemeId){
        // Two lookups: the scheme row gives its import mode id, and then that import mode row is
        // checked for the replace code.
        QFilter qf = new QFilter("id", "=", schemeId);
      Long importModeId = QueryServiceHelper.queryOne("epdm_discheme", "importmodeid",
                qf.toArray()).getLong("importmodeid");
       QFilter qFilterId = new QFilter("id", "=", importModeId);
        QFilter qFilterMode = new QFilter("importmode", "=", ISImpModeEnum.REPLACEIMPORT.getCode());
        // Both filters must match the same epdm_diimportmode row, so the id is returned only when
        // that import mode's code equals REPLACEIMPORT; any other mode gives null.
        return QueryServiceHelper.exists("epdm_diimportmode",
                new QFilter[]{qFilterId, qFilterMode}) ? importModeId
                : null;
    }

    /**
     * 获取任务 下的 其他维度的清理配置信息
     */
    public static List<DIImportModelOtherBO> getOtherDimConfigOnTask(Long taskId) {
        // Copies each task-level clearing config into a DIImportModelOtherBO. Unlike
        // selOtherDimMemberRange, scope stays a string here and nothing is grouped.
        QFilter qf = new QFilter("collecttask", "=", taskId);
        // 配置清理范围的其他维度
        DynamicObject[]  configs = BusinessDataServiceHelper.load("epdm_cleardataconfig", "dimmemberid,dimtype,membernumber,scope,scopetype",
                new QFilter[]{qf});
        // Returns null rather than an empty list when the task has no configs, so callers must
        // check for null before iterating.
        if (configs == null || configs.length == 0) {
            return null;
        }
        List<DIImportModelOtherBO> result = new ArrayList<>(configs.length);
        for (DynamicObject config : configs) {
            DIImportModelOtherBO otherBO = new DIImportModelOtherBO();
            otherBO.setDimtype(config.getString("dimtype"));
            otherBO.setMembernumber(config.getString("membernumber"));
            otherBO.setScope(config.getString("scope"));
            otherBO.setDimmemberid(config.getLong("dimmemberid"));
            otherBO.setScopetype(config.getString("scopetype"));
            result.add(otherBO);
        }
        return result;
    }

    /**
     *
     * @param schemeId - 方案ID
     * @return true-- 重分类表 false- 普通抽取表
     */
    public static Pair<Boolean, Pair<String, String>> getLevelTable(Long schemeId,String yearNumber,String periodNumber) {
        // An existing route for this scheme, year and period yields true and its stored import and
        // comparison table names; the first row wins if several match.
        QFilter schemeQf = new QFilter("scheme", "=", schemeId);
        QFilter yearNumberQf = new QFilter("year", "=", yearNumber);
        QFilter periodNumberQf = new QFilter("period", "=", periodNumber);
        DynamicObjectCollection query = QueryServiceHelper.query("epdm_ditableroute", "imptable, comptable",
                new QFilter[]{schemeQf,yearNumberQf,periodNumberQf});
        if (query.size() > 0) {
            return Pair.onePair(true,Pair.onePair(query.get(0).getString("imptable"),query.get(0).getString("comptable")));
        }
        // When no route matches, new table names are derived from the largest order already used
        // by the scheme, whatever its year and period.
        DynamicObjectCollection maxorder =QueryServiceHelper.query("epdm_ditableroute", "max(order) as maxorder",
                new QFilter[]{schemeQf});
        // Stays 1 only when the aggregate query returns no row at all; otherwise the next order is
        // max + 1.
        int max=1;
        if (maxorder.size() >0){
            max = maxorder.get(0).getInt("maxorder") + 1;
        }
        // Builds the names but does not save a route row. Example: scheme 100 with max order 2
        // gives import table "t_di_100_3" and comparison table "t_di_34_3", because 100 in base 32
        // is "34".
        return Pair.onePair(false,Pair.onePair("t_di_" + schemeId + "_" + max,
                "t_di_" + Long.toString(schemeId, 32) + "_" + max));
    }

    /**
     * Indexes every route of the scheme by "year;period" (for example "Y1;P01") to its (import
     * table, comparison table) pair. If two routes share a key, the later row overwrites the
     * earlier. Returns an empty map when there are no routes.
     */
    public static Map<String,Pair<String,String>> getLevelTable(Long schemeId) {
        Map<String,Pair<String,String>> map = new HashMap<>(16);
        QFilter schemeQf = new QFilter("scheme", "=", schemeId);
        DynamicObjectCollection query = QueryServiceHelper.query("epdm_ditableroute",
                "year, period, imptable, comptable", new QFilter[]{schemeQf});
        if (query.size() > 0) {
            for (DynamicObject object : query) {
                String year = object.getString("year");
                String period = object.getString("period");
                String imptable = object.getString("imptable");
                String comptable = object.getString("comptable");
                map.put(year + ";" + period,Pair.onePair(imptable,comptable));
            }
        }
        return map;
    }

    /**
     * Lists the distinct years and periods that appear in the scheme's routes, in first-seen
     * order, each as a (number, name) pair translated to the target model's members.
     */
    public static Pair<List<Pair<String,String>>,List<Pair<String,String>>> getLevelTableFYAndPeriod(Long schemeId) {
        List<Pair<String,String>> yearList = new ArrayList<>(16);
        List<Pair<String,String>> periodList = new ArrayList<>(16);
        QFilter schemeQf = new QFilter("scheme", "=", schemeId);
        DynamicObjectCollection query = QueryServiceHelper.query("epdm_ditableroute", "year, period, imptable, comptable", new QFilter[]{schemeQf});
        if (query.size() > 0) {
            // The scheme row is read only when routes exist; with no routes both lists come back
            // empty and nothing else is queried.
            QFilter idQf = new QFilter("id", "=", schemeId);
            DynamicObject scheme = QueryServiceHelper.queryOne("epdm_discheme", "model, busmodel, app", new QFilter[]{idQf});
            Long modelId = scheme.getLong("model");
            Long busmodelId = scheme.getLong("busmodel");
            String app = scheme.getString("app");
            // Takes the first dimension of each type. For BGMD both calls resolve to
            // "BudgetPeriod", so years and periods are translated through the same dimension. For
            // an empty app the default names "Year" and "Period" are used.
            String yearDim = getDimenNumberByType(modelId, busmodelId, app, DimTypeEnum.Year).get(0);
            String periodDim = getDimenNumberByType(modelId, busmodelId, app, DimTypeEnum.Period).get(0);
            Set<String> yearSet = new HashSet<>(16);
            Set<String> periodSet = new HashSet<>(16);
            for (DynamicObject object : query) {
                String year = object.getString("year");
                // Set.add returns false for a value already seen, so each year or period is
                // translated and listed once even though it repeats across routes.
                if (yearSet.add(year)) {
                    Pair<String, String> yearPair;
                    // Without an application there is no target model to translate against, so the
                    // stored value serves as both number and name.
                    if (StringUtils.isEmpty(app)) {
                        yearPair = Pair.onePair(year, year);
                    } else {
                        yearPair = DIMemberMapHelper.getTarNumberNameByNum(app, modelId, busmodelId, yearDim, year);
                    }
                    yearList.add(yearPair);
                }
                String period = object.getString("period");
                if (periodSet.add(period)) {
                    Pair<String, String> periodPair;
                    if (StringUtils.isEmpty(app)) {
                        periodPair = Pair.onePair(period, period);
                    } else {
                        periodPair = DIMemberMapHelper.getTarNumberNameByNum(app, modelId, busmodelId, periodDim, period);
                    }
                    periodList.add(periodPair);
                }
            }
        }
        return Pair.onePair(yearList,periodList);
    }

    /**
     * Checks for the table first, so dropping a table that does not exist does nothing and logs
     * nothing.
     */
    public static void dropTable(DBRoute dbRoute, String tableName) {
        if (isExistTable(dbRoute, tableName)) {
            DB.execute(dbRoute, "drop table " + tableName );
            log.warn("DIIntegrationUtil-drop table：" + tableName);
        }
    }

    /**
     * Returns FALSE when the scheme row does not exist; otherwise returns the scheme's stored
     * specialmappingable flag.
     */
    public static Boolean getSpecialMappingStatus(Long schemeId) {
        if (!QueryServiceHelper.exists("epdm_discheme", schemeId)) {
            return Boolean.FALSE;
        }
        QFilter filter = new QFilter("id", "=", schemeId);
        return QueryServiceHelper.queryOne("epdm_discheme", "specialmappingable",
                filter.toArray()).getBoolean("specialmappingable");
    }

    /**
     * 根据方案id获取取数维度基础实体配置
     * @param schemeId - 方案id
     * @return 基础实体配置
     */
    public static List<DynamicObject> getBaseEntListBySchemeId(long schemeId, boolean needMetric){
        // Returns every base-entity config row of the scheme except the "$metric$" row, which is
        // kept only when needMetric is true.
        QFilter filter = new QFilter("scheme", "=", schemeId);
        List<DynamicObject> resList = new ArrayList<>(16);
        DynamicObjectCollection number = QueryServiceHelper.query("epdm_dibaseentlist",
                "id, number,name,scheme,entitynumber,issys", filter.toArray());
        number.forEach(e -> {
            // A return inside the forEach lambda skips just this element, acting like continue.
            if (!needMetric && "$metric$".equals(e.getString("number"))) {
                return;
            }
            resList.add(e);
        });
        return resList;
    }

    /**
     * Same "$metric$" filtering as getBaseEntListBySchemeId, but selects rows by id and reads only
     * id, number and name. The ids are passed straight into an "in" filter.
     */
    public static List<DynamicObject> getBaseEntListByBaseId(Set<Long> idSet, boolean needMetric){
        List<DynamicObject> resList = new ArrayList<>(16);
        DynamicObjectCollection number = QueryServiceHelper.query("epdm_dibaseentlist",
                "id, number, name", new QFilter[]{new QFilter("id", "in", idSet)});
        number.forEach(e -> {
            if (!needMetric && "$metric$".equals(e.getString("number"))) {
                return;
            }
            resList.add(e);
        });
        return resList;
    }

    /**
     * Collects the metric source values used by the scheme's combined mappings. It loads the
     * scheme's model, business model and application, asks DIMappedBuilder for all mappings, and
     * reads the plain and special combined lists.
     */
    public static Set<String> getMetricsByScheme(long schemeId) {
        DynamicObject dy = QueryServiceHelper.queryOne("epdm_discheme", "id,number,model,busmodel,app",
                new QFilter[]{new QFilter("id", "=", schemeId)});

        // Only the ids of model and business model are filled in; their names are left empty in
        // these pairs.
        Pair<Long, String> modelPair = Pair.onePair(dy.getLong("model"), "");
        Pair<Long, String> busmodelPair = Pair.onePair(dy.getLong("busmodel"), "");
        Pair<Long, String> schemePair = Pair.onePair(dy.getLong("id"), dy.getString("number"));

        DIMappedBuilder dib = new DIMappedBuilder();
        Map<String, Object> mappingMap = dib.getAllMapping(modelPair, busmodelPair, schemePair, dy.getString("app"));

        Set<String> metricSet = new HashSet<>(16);
        // The "allMapping" entry is cast to a map of mapping lists keyed by mapping kind. Either
        // list below may be absent, and addMetrics treats a null list as nothing to add.
        Map<String, List<DIMappedRow>> allMapping = (Map<String, List<DIMappedRow>>) mappingMap.get("allMapping");
        List<DIMappedRow> combMapping = allMapping.get("CombMapping");

        List<DIMappedRow> SpecialCombMapping = allMapping.get("SpecialCombMapping");
        addMetrics(metricSet, combMapping);
        addMetrics(metricSet, SpecialCombMapping);
        return metricSet;
    }

    /**
     * For each mapping row, the first source entry keyed "$metric$" with at least one value adds
     * that first value; break stops the scan of that row. Example: a row with sources [$metric$ →
     * [amt, qty]] adds only "amt". Duplicates collapse in the set.
     */
    public static void addMetrics(Set<String> metrics, List<DIMappedRow> combMapping) {
        if (combMapping == null) {
            return;
        }
        for (DIMappedRow row : combMapping) {
            List<DIMappedRowSrc> srcMappedRow = row.getSrcMappedRow();
            for (DIMappedRowSrc srcrow : srcMappedRow) {
                if ("$metric$".equals(srcrow.getKey()) && !CollectionUtil.isEmpty(srcrow.getValue())) {
                    metrics.add(srcrow.getValue().get(0));
                    break;
                }
            }
        }
    }


    /**
     * @return p1 - 是否真的映射了 false - 未映射 不存在该维度 true - 判断为映射关系
     */
    public static Pair<Boolean, Set<Long>> getConbineIdSet(DIIIntegrateContext _ctx, IRow row, String dim) {
        // Returns (false, null) when the context has no column index for the dimension, meaning it
        // is not mapped. Returns (true, empty set) when it has an index but no simple-mapping
        // conditions. Otherwise returns true with the union of mapping ids whose conditions match
        // this row. dimIndex maps a source id to the row column holding its value. mappingIndex
        // maps a condition kind to a per-source-id structure.
        Map<Long, String> dimIndex = _ctx.getDimIndexByKey(dim);
        if (dimIndex == null) {
            return Pair.onePair(false, null);
        }
        Map<Integer, Object> mappingIndex = _ctx.getSimpleMappingIndexByKey(dim);
        Long key1 = null;
        String value1 = null;
        Integer key2 = null;
        String compValue =null;
        Set<Long> resSet = new HashSet<>();
        if (mappingIndex == null) {
            return Pair.onePair(true,resSet);
        }
        // Ids from every source column and every condition kind are added to one set, so the
        // result is a union, not an intersection.
        for (Map.Entry<Long, String> map1 : dimIndex.entrySet()) {
            key1 = map1.getKey();
            value1 = map1.getValue();
            // A missing cell is compared as "*", which lets the kind-1 lookup below find wildcard
            // entries.
            compValue = row.get(value1) == null ? ALL : row.get(value1).toString();
            for (Map.Entry<Integer,Object> map2 : mappingIndex.entrySet()) {
                key2 = map2.getKey();
                // Kind 1 is a direct lookup. Ids under the exact value and ids under "*" are both
                // added. Example: row value "A100" against {"A100":{7}, "*":{9}} adds 7 and 9.
                if (key2 == 1) {
                    Map<Long, Map<String, Set<Long>>> value2 = (Map<Long, Map<String, Set<Long>>>)map2.getValue();
                    Map<String, Set<Long>>  value = value2.get(key1);
                    if (value != null) {
                        Set<Long> addSet = value.get(compValue);
                        Set<Long> addStarSet = value.get(ALL);
                        if (addSet != null) {
                            resSet.addAll(addSet);
                        }
                        if (addStarSet != null) {
                            resSet.addAll(addStarSet);
                        }
                    }
                } else if (key2 == 5) {
                    Map<Long, List<Map<String,Object>>> value2 = (Map<Long, List<Map<String,Object>>>)map2.getValue();
                    List<Map<String, Object>> value = value2.get(key1);
                    if (value != null) {
                        for (Map<String, Object> map3 : value) {
                            String notEquelValue = (String)map3.get("key");
                            if (!compValue.equals(notEquelValue)) {
                                resSet.add((Long)map3.get("value"));
                            }
                        }
                    }

                } else if (key2 == 2 || key2 == 6) {
                    Map<Long, List<Map<String, Object>>> value2 = (Map<Long, List<Map<String, Object>>>)map2.getValue();
                    List<Map<String, Object>> value = value2.get(key1);
                    if (value != null) {
                        for (Map<String, Object> map3 : value) {
                            List<String> betweenValue = (List<String>)map3.get("key");
                            if ((key2 == 2 && DICompare.compareBetween(betweenValue, compValue))
                                    || (key2 == 6 && !DICompare.compareBetween(betweenValue, compValue))) {
                                resSet.add((Long)map3.get("value"));
                            }

                        }
                    }
                } else if (key2 == 3 || key2 == 7) {
                    Map<Long, List<Map<String, Object>>> value2 = (Map<Long, List<Map<String, Object>>>)map2.getValue();
                    List<Map<String, Object>> value = value2.get(key1);
                    if (value != null) {
                        for (Map<String, Object> map3 : value) {
                            String likeValue = (String)map3.get("key");
                            if ((key2 == 3 && DICompare.compareLike(likeValue, compValue))
                                    || (key2 == 7 && !DICompare.compareLike(likeValue, compValue))) {
                                resSet.add((Long)map3.get("value"));
                            }
                        }
                    }
                } else if (key2 == 8) {
                    Map<Long, List<Map<String, Object>>> value2 = (Map<Long, List<Map<String, Object>>>)map2.getValue();
                    List<Map<String, Object>> value = value2.get(key1);
                    if (value != null) {
                        for (Map<String, Object> map3 : value) {
                            Set<String> inValue = (Set<String>)map3.get("key");
                            if (!DICompare.compareInclude(inValue, compValue)) {
                                resSet.add((Long)map3.get("value"));
                            }
                        }
                    }

                }

            }
        }
        return Pair.onePair(true,resSet);
    }




    /**
     * Resolves with the application and the ids held in the context's model and business-model
     * pairs.
     */
    public static String getTarNumberByNum(DIIIntegrateContext ctx,String dimNum,String starTar){
        String app = ctx.getApp();
        return getTarNumberByNum(app, ctx.getModel().p1, ctx.getBusModel().p1, dimNum, starTar);
    }


    /**
     * Maps a source member number to the target member number. EMR uses getMemberBeanByNumber,
     * whose map lacks "number" when no member matches, so the result is null. CM and BGMD ask the
     * application's SPI service and return null when it finds nothing. Any other application
     * returns null.
     */
    public static String getTarNumberByNum(String app, Long modelId, Long busModelId,String dimNum,String starTar){
        if (AppTypeEnum.EMR.getAppNum().equals(app)) {
            Map<String,Object> member = getMemberBeanByNumber(modelId,busModelId,dimNum,starTar);
            return (String)member.get("number");
        }  else if (AppTypeEnum.CM.getAppNum().equals(app) || AppTypeEnum.BGMD.getAppNum().equals(app)) {
            Map<String, Object> membMap = DISpiServiceLoader.getInstance().getService(app).findMemberByNumber(modelId, busModelId, dimNum, starTar);
            if (membMap == null) {
                return null;
            }
            return (String)membMap.get("number");
        }
        return  null;
    }

    /**
     * 获取新的nubmer/name
     * @param dimNum 维度number
     */
    public static Map<String,Object> getMemberBeanByNumber(Long modelId,Long busModelId,String dimNum,String starTar){
        // The result has number, name and id keys when a member is found, or is empty when it is
        // not. How the member is found depends on the business-model dimension's metadata type.
        Map<String,Object> resMap = new HashMap<>(16);
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        BizModelBean bizModel = modelCache.getBizModelById(busModelId);
        IBizModelDim bizModelDim = bizModel.getBizModelDim(dimNum);
        if (bizModelDim==null ) {
            return resMap;
        }
        MDDimTypeEnum mdDimType = bizModelDim.getMdDimType();
        // Extension fields tied to base data accept only values in their base-data member set.
        // Other extension fields accept any value. Accepted values are echoed back as both number
        // and name with id 0.
        if (MDDimTypeEnum.EXDEND == mdDimType) {
            BizModelFieldBean b = (BizModelFieldBean)bizModelDim;
            RelationTypeEnum relationType = b.getRelationType();
            if (relationType == RelationTypeEnum.BASICDATA) {
                Set<String> baseDataMembersSet =  b.getBaseDataMembersSet();
                if (baseDataMembersSet.contains(starTar)) {
                    resMap.put("number", starTar);
                    resMap.put("name", starTar);
                    resMap.put("id", 0L);
                }
            } else {
                resMap.put("number", starTar);
                resMap.put("name", starTar);
                resMap.put("id", 0L);
            }

        } else  if (MDDimTypeEnum.NORMAL == mdDimType) {
            MemberBean member = bizModelDim.getMember(starTar);
            if (member != null) {
                resMap.put("number", member.getNumber());
                resMap.put("name", member.getNameString());
                resMap.put("id", member.getId());
            }
        } else if (MDDimTypeEnum.MEASURE == mdDimType) {
            resMap.put("number", starTar);
            resMap.put("name", starTar);
            resMap.put("id", 0L);
        }
        return resMap;
    }

    /**
     * Returns the dimension numbers of a target model. EMR takes them from getAllDimPair. CM with
     * a positive business-model id takes the keys of the extended-model dimension map. CM without
     * one, and BGMD, read "number" from each dimension map of the model. Other applications get an
     * empty list.
     */
    public static List<String> getAllDim(String app, Long modelId, Long busModelId){
        List<String> dimList = new ArrayList<>(16);
        if (AppTypeEnum.EMR.getAppNum().equals(app)) {
            return getAllDimPair(app, modelId, busModelId).p1;
        } else if (AppTypeEnum.CM.getAppNum().equals(app) && busModelId !=null && busModelId>0) {
            EpbsOperationResult result = AppBizServiceHelper.proxy(AppTypeEnum.getEnumByAppnum(app)).getAllDimenExByExModel(modelId, busModelId);
            // <number,<id,name,...>>
            Map<String, Map<String, Object>> allDimBcm = (Map<String, Map<String, Object>>)result.getData();
            dimList.addAll(allDimBcm.keySet());
        } else if (AppTypeEnum.CM.getAppNum().equals(app) || AppTypeEnum.BGMD.getAppNum().equals(app)) {
            EpbsOperationResult result = AppBizServiceHelper.proxy(AppTypeEnum.getEnumByAppnum(app)).getAllDimenNumberByModel(modelId, busModelId);
            Map<Long, Map<String, Object>> allDimBcm = (Map<Long, Map<String, Object>>) result.getData();
            allDimBcm.values().forEach(e -> dimList.add((String) e.get("number")));
        }
        return dimList;
    }

    /**
     *@return p1- 维度列表 p2-维度的扩展属性Map 如mustInput
     */
    public static Pair<List<String>, Map<String, Map<String, Object>>> getAllDimPair(String app, Long modelId, Long busModelId){
        // Returns the dimension numbers together with an attribute map per dimension.
        // getDimAndExtendAttr later reads the mdDimType, mustInput, extButNotBase and isUnique
        // keys from these maps. Applications other than EMR and CM with a positive business-model
        // id get an empty list and an empty map.
        List<String> dimList = new ArrayList<>(16);
        Map<String,Map<String,Object>> dimMap = new HashMap<>(16);
        if (AppTypeEnum.EMR.getAppNum().equals(app)) {
            EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
            BizModelBean bizModel = modelCache.getBizModelById(busModelId);
            Collection<IBizModelDim> bizModelDimCollection = bizModel.getBizModelDimCollection();
            for (IBizModelDim bizModelDim : bizModelDimCollection) {
                dimList.add(bizModelDim.getNumber());
                Map<String,Object> attrMap = new HashMap<>(16);
                MDDimTypeEnum mdDimType = bizModelDim.getMdDimType();
                attrMap.put("mdDimType", mdDimType);
                attrMap.put("dataType", bizModelDim.getDataType());
                attrMap.put("mustInput", bizModelDim.getMustInput());
                if (MDDimTypeEnum.EXDEND == mdDimType) {
                    BizModelFieldBean b = (BizModelFieldBean)bizModelDim;
                    RelationTypeEnum relationType = b.getRelationType();
                    // extButNotBase is set only for extension fields not tied to base data;
                    // ordinary dimensions and base-data extension fields leave the key out.
                    if (relationType != RelationTypeEnum.BASICDATA) {
                        attrMap.put("extButNotBase", true);
                    }
                }
                dimMap.put(bizModelDim.getNumber(), attrMap);
            }
        } else if (AppTypeEnum.CM.getAppNum().equals(app) && busModelId !=null && busModelId >0) {
            EpbsOperationResult<Map<String, Map<String, Object>>> result = AppBizServiceHelper.proxy(AppTypeEnum.getEnumByAppnum(app)).getAllDimenExByExModel(modelId, busModelId);
            Map<String, Map<String, Object>> allDimBcmEx =  result.getData();
            for (Map.Entry<String, Map<String, Object>> map :allDimBcmEx.entrySet()) {
                dimList.add(map.getKey());
            }
            // The service's map is used as the attribute map itself rather than being copied into
            // dimMap, so its inner maps must carry the keys getDimAndExtendAttr reads, including
            // mustInput.
            dimMap = allDimBcmEx;
        }

        return Pair.onePair(dimList, dimMap);
    }


    /**
     * 根据id获取维度的编码和名称
     * @param id 维度id
     * @param modelId 模型id
     * @param busmodelId 业务模型id
     * @param app 集成适配产品
     * @return <number,name>
     */
    public static Pair<String,String> getDimenNumberById(Long id,Long modelId,Long busmodelId,String app){
        // Returns (number, name) of a dimension identified by id. EMR looks it up in the model
        // cache. CM and BGMD look it up in maps fetched once and kept in ThreadCache. Other
        // applications get the literal strings "null" and "null".
        if (AppTypeEnum.EMR.getAppNum().equals(app)) {
            EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
            BizModelBean bizModel = modelCache.getBizModelById(busmodelId);
            IBizModelDim bizModelDim = bizModel.getBizModelDim(id.longValue());
            return Pair.onePair(bizModelDim.getNumber(),bizModelDim.getNameString());
        }else if (AppTypeEnum.CM.getAppNum().equals(app) && busmodelId !=null && busmodelId >0) {
            // 按产品、模型、业务模型缓存维度信息
            String cacheKey = "getDimenNumberById" + app + "$" + modelId + "$" + busmodelId;
            Map<Long, Map<String,Object>> allDimBcmLongKey = ThreadCache.get(cacheKey, () -> {
                EpbsOperationResult result = AppBizServiceHelper.proxy(AppTypeEnum.getEnumByAppnum(app)).getAllDimenExByExModel(modelId, busmodelId);
                Map<String, Map<String, Object>> allDimBcm =  (Map<String, Map<String, Object>>)result.getData();
                // The extended-model map is keyed by dimension number, so it is re-keyed by id
                // here before caching, which lets the lookup below use the id directly.
                Map<Long, Map<String, Object>> allDimBcmLongKey1 = getAllDimBcm(allDimBcm);
                return allDimBcmLongKey1;
            });
            Map<String,Object> map = allDimBcmLongKey.get(id);
            return Pair.onePair((String)map.get("number"), (String)map.get("name"));
        }else if (AppTypeEnum.CM.getAppNum().equals(app) || AppTypeEnum.BGMD.getAppNum().equals(app)) {
            String cacheKey = "getDimenNumberById" + app + "$" + modelId + "$" + busmodelId;
            Map<Long, Map<String, Object>> allDimBcm = ThreadCache.get(cacheKey, () -> {
                EpbsOperationResult result = AppBizServiceHelper.proxy(AppTypeEnum.getEnumByAppnum(app)).getAllDimenNumberByModel(modelId, busmodelId);
                Map<Long, Map<String, Object>> allDimBcm1 = (Map<Long, Map<String, Object>>) result.getData();
                return allDimBcm1;
            });
            Map<String, Object> map = allDimBcm.get(id);
            return Pair.onePair((String)map.get("number"), (String)map.get("name"));
        }
        return Pair.onePair("null","null");
    }

    /**
     * Turns a number-keyed dimension map into an id-keyed one and writes each number into its
     * inner map as "number". Example: {"Entity": {id: 5}} becomes {5: {id: 5, number: "Entity"}}.
     * The caller's inner maps are modified in place, and each "id" value must be a Long.
     */
    protected static Map<Long, Map<String, Object>> getAllDimBcm(Map<String, Map<String, Object>> allDimBcm) {
        Map<Long, Map<String,Object>> allDimBcmLongKey = new HashMap<>(16);
        for (Map.Entry<String, Map<String, Object>> map :allDimBcm.entrySet()) {
            Map<String, Object> value = map.getValue();
            value.put("number",map.getKey());
            allDimBcmLongKey.put((Long) value.get("id"), value);
        }
        return allDimBcmLongKey;
    }

    /**
     * 根据模型Id获取所有维度的编码
     */
    public static List<Map<String, Object>> getAllDimenNumberByModel(long modelId,Long busModelId,String app,boolean isOpenApi) {
        // In the open-API path, the model show number and the business-model (or dataset) number
        // are resolved and QuotaHelper returns the dimension list. For CM, the business-model
        // number stays empty when no positive business-model id is given. Failed service results
        // are logged and rethrown as KDBizException.
        if (isOpenApi) {
            String modelShowNumber = "";
            String bizModelNumber = "";
            if (AppTypeEnum.EMR.getAppNum().equals(app)) {
                EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
                BizModelBean bizModel = modelCache.getBizModelById(busModelId);
                modelShowNumber = modelCache.getModel().getShowNumber();
                bizModelNumber = bizModel.getNumber();
            } else if (AppTypeEnum.CM.getAppNum().equals(app)) {
                modelShowNumber = ModelCacheHelper.get(modelId).getModel().getShowNumber();
                if (busModelId != null && busModelId > 0) {
                    EpbsOperationResult result = AppBizServiceHelper.proxy(AppTypeEnum.getEnumByAppnum(app)).getExtModelInfoById(busModelId);
                    if (!result.isSuccess()) {
                        log.error("getDataSetInfoById error", result.getMsg());
                        throw new KDBizException(result.getMsg());
                    }
                    Map<String, Object> data = (Map<String, Object>) result.getData();
                    bizModelNumber = (String) data.get("number");
                }
            } else if (AppTypeEnum.BGMD.getAppNum().equals(app)) {
                modelShowNumber = ModelCacheHelper.get(modelId).getModel().getShowNumber();
                EpbsOperationResult result = AppBizServiceHelper.proxy(AppTypeEnum.getEnumByAppnum(app)).getDataSetInfoById(busModelId);
                if (!result.isSuccess()) {
                    log.error("getDataSetInfoById error", result.getMsg());
                    throw new KDBizException(result.getMsg());
                }
                Map<String, Object> data = (Map<String, Object>) result.getData();
                bizModelNumber = (String) data.get("number");

            }
            return QuotaHelper.get().getDims(app, modelShowNumber, bizModelNumber);
        }

        // Outside the open API, EMR dimensions become number/name maps, while CM and BGMD return
        // the SPI service's maps as they are. Other applications get an empty list.
        List<Map<String, Object>> allDimen = new ArrayList<>(16);
        if (AppTypeEnum.EMR.getAppNum().equals(app)) {
            EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
            BizModelBean bizModel = modelCache.getBizModelById(busModelId);
            Collection<IBizModelDim> bizModelDimCollection = bizModel.getBizModelDimCollection();
            addDimInfo(allDimen, bizModelDimCollection);
        }else if (AppTypeEnum.CM.getAppNum().equals(app) || AppTypeEnum.BGMD.getAppNum().equals(app)) {
            Map<Long, Map<String, Object>> allDimBcm = DISpiServiceLoader.getInstance().getService(app).getAllDimenNumberByModel(modelId, busModelId);
            return allDimBcm.values().stream().collect(Collectors.toList());
        }
        return allDimen;
    }

    /**
     * Copies only number and name of each dimension, in the collection's iteration order.
     */
    private static void addDimInfo(List<Map<String, Object>> allDimen, Collection<IBizModelDim> dimensionMap) {
        for (IBizModelDim key : dimensionMap) {
            Map<String,Object> dimMap = new HashMap<>(16);
            dimMap.put("number", key.getNumber());
            dimMap.put("name", key.getNameString());
            allDimen.add(dimMap);
        }
    }


    /**
     * EMR only: expands a member into the members in the given range of it, using the RangeEnum
     * that matches the scope value, and returns their numbers without duplicates. Other
     * applications get an empty set.
     */
    public static Set<String> getMemByScope(String app, Long modelId, String dimNum, Long memId,int scope) {
        Set<String> numbers = new HashSet<>(16);
        if (AppTypeEnum.EMR.getAppNum().equals(app)) {
            EpbsMemberCache memCache = EpbsMemberCacheHelper.get(modelId, dimNum);
            List<MemberBean> members = memCache.getMembers(memId, RangeEnum.getRangeByVal(scope));
            members.forEach(e -> numbers.add(e.getNumber()));
        }
        return numbers;
    }

    /**
     * 获取同维度的 number值
     */
    public static List<String> getEmrDimensionNumber(Long dimensionId, Map<String,IBizModelDim> bizModelDimMap) {
        // Several business-model dimension keys can point to the same model dimension, so every
        // key whose dimensionId equals the given id is returned. Equality uses Long.equals, so a
        // null id never matches.
        List<String> dimList = new ArrayList<>(10);
        for (Map.Entry<String, IBizModelDim> entry: bizModelDimMap.entrySet()) {
            if (entry.getValue().getDimensionId().equals(dimensionId)) {
                dimList.add(entry.getKey());
            }
        }
        return dimList;
    }


    /**
     * 根据类型获取维度number
     */
    public static List<String> getDimenNumberByType(Long modelId, Long busModel,String app, DimTypeEnum type){
        // For EMR, model dimensions of the requested type are found first, and then every
        // business-model dimension built on them is added, so the list can hold several numbers.
        // Other applications use fixed names, and a type without a case gives an empty list, which
        // callers that take get(0) must avoid.
        List<String> dimList = new ArrayList<>(16);
        if (AppTypeEnum.EMR.getAppNum().equals(app)) {
            EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
            BizModelBean bizModel = modelCache.getBizModelById(busModel);
            Set<Long> dimensions = bizModel.getDimensions();
            for (Long id : dimensions) {
                DimensionBean dimension = modelCache.getDimensionById(id);
                if (dimension.getDimType().getDimTypeEnum() == type) {
                    dimList.addAll(getEmrDimensionNumber(id, bizModel.getBizModelDimMap()));
                }
            }
        } else if (AppTypeEnum.CM.getAppNum().equals(app)) {
            switch (type) {
                case Period:
                    dimList.add("Period");
                    break;
                case Year:
                    dimList.add("Year");
                    break;
                case Entity:
                    dimList.add("Entity");
                    break;
                case Account:
                    dimList.add("Account");
                    break;
            }
        } else if (AppTypeEnum.BGMD.getAppNum().equals(app)) {
            // BGMD has a single budget-period dimension, so Year and Period both map to
            // "BudgetPeriod".
            switch (type) {
                case Period:
                    dimList.add("BudgetPeriod");
                    break;
                case Year:
                    dimList.add("BudgetPeriod");
                    break;
                case Entity:
                    dimList.add("Entity");
                    break;
                case Account:
                    dimList.add("Account");
                    break;
            }
        } else {
            switch (type) {
                case Period:
                    dimList.add("Period");
                    break;
                case Year:
                    dimList.add("Year");
                    break;
                case Entity:
                    dimList.add("Entity");
                    break;
            }
        }
        return dimList;
    }


    /**
     * The pair means something different per application: EMR gives (business-model number, cube);
     * CM gives the model's (showNumber, number); BGMD gives the business model's (name, number);
     * any other application gives ("", "").
     */
    public static Pair<String,String> getModelById(String app,Long modelId,Long busModel) {
        if (AppTypeEnum.EMR.getAppNum().equals(app)) {
            EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
            BizModelBean bizModel = modelCache.getBizModelById(busModel);
            return Pair.onePair(bizModel.getNumber(),bizModel.getCube());
        } else if (AppTypeEnum.CM.getAppNum().equals(app)) {
           Map<String,Object> model = DISpiServiceLoader.getInstance().getService(AppTypeEnum.CM.getAppNum()).getModelInfoById(modelId);
            return Pair.onePair((String)model.get("showNumber"),(String)model.get("number"));
        } else if (AppTypeEnum.BGMD.getAppNum().equals(app)) {
           Map<String,Object> model= DISpiServiceLoader.getInstance().getService(AppTypeEnum.BGMD.getAppNum()).getBusModelInfoById(busModel);
            return Pair.onePair((String) model.get("name"), (String)model.get("number"));
        }
        return Pair.onePair("","");
    }

    /**
     * 获取取数维度中的维度展现
     * @param srcDynCollection 排列后的集合
     * @param columnName 取哪一列数据
     * @param delimiter 分隔符
     * @param app 产品
     * @return 所有维度的展现
     */
    public static String getDimName(DynamicObjectCollection srcDynCollection, String columnName, String delimiter,
                                    String app, String modelId, String busmodelId, String byFrom) {
        // Joins the display names of the dimension ids in the given column with the delimiter, in
        // collection order. Rows whose id is null contribute no name. The model and business-model
        // ids arrive as strings and are parsed with Long.valueOf only when a dimension name is
        // needed.
        String srcname = "";
        int size = srcDynCollection.size();
        for (int i = 0; i < size; i++) {
            DynamicObject src = srcDynCollection.get(i);
            Long id = src.getLong(columnName);
            String srcdimtype = "";
            // Which type column decides how the id is resolved depends on byFrom: the source type
            // for TAGBYFROM_OTHER, the target type otherwise.
            if (DIDimMappingBO.TAGBYFROM_OTHER.equals(byFrom)) {
                srcdimtype = src.getString("srcdimtype");
            } else {
                srcdimtype = src.getString("tagdimtype");
            }
            if (id != null) {
                String name = "";
                // Base-entity ids are looked up one query per row. Other ids go through
                // getDimenNumberById, whose CM and BGMD dimension maps are cached after the first
                // row.
                if ("epdm_dibaseentlist".equals(srcdimtype)) {
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne("epdm_dibaseentlist", "name", new QFilter[]{new QFilter("id", "=", id)});
                    name = dynamicObject.getString("name");
                } else {
                    Pair<String, String> dimen = getDimenNumberById(id, Long.valueOf(modelId), Long.valueOf(busmodelId), app);
                    name = dimen.p2;
                }
                if (i == 0) {
                    srcname = name;
                } else {
                    srcname = srcname + delimiter + name;
                }
            }
        }
        return srcname;
    }

    public static String getSrcNumber(List<DynamicObject> members){
        // The first member's scope decides the form for the whole list, so members must be
        // non-empty and share one scope.
        int scope = members.get(0).getInt("scope");
        StringBuilder sb = new StringBuilder();
        switch (MapScopeEnum.getEnumByindex(scope)) {
            // An equality mapping is shown as the first member's number alone; extra members are
            // ignored.
            case EQUALS:
                return members.get(0).getString("srcmembnumber");
            case LIKE:
                sb.append("like(");
                break;
            case RANGE:
                sb.append("between(");
                break;
            case INCLUDE:
                sb.append("in(");
                break;
            case NOT_EQUALS:
                sb.append("notequal(");
                break;
            case NOT_LIKE:
                sb.append("notlike(");
                break;
            case NOT_RANGE:
                sb.append("notbetween(");
                break;
            case NOT_INCLUDE:
                sb.append("notin(");
                break;
            default:
                break;
        }
        // Appends every number followed by a comma; the deleteCharAt below drops the last comma.
        // Example: a LIKE scope with "A%" and "B%" yields "like(A%,B%)".
        members.forEach(m -> sb.append(m.getString("srcmembnumber")).append(","));
        sb.deleteCharAt(sb.length()-1);
        sb.append(")");
        return sb.toString();
    }

    /**
     * EMR asks BizModelMemberServiceHelper for the data type of the dimension-member combination.
     * CM and BGMD ask the application's SPI service. Any other application gets
     * MemberDataTypeEnum.DEFAULT.
     */
    public static MemberDataTypeEnum getMemberDataType(String app, Long modelId, Long busModelId, Map<String, String> dim2Members) {
        if (AppTypeEnum.EMR.getAppNum().equals(app)) {
            BizModelMemberServiceHelper bizMdelSer = new BizModelMemberServiceHelper(modelId, busModelId);
            return bizMdelSer.getMemberDataType(dim2Members).getMemberDataTypeEnum();
        } else if (AppTypeEnum.CM.getAppNum().equals(app) || AppTypeEnum.BGMD.getAppNum().equals(app)) {
            return DISpiServiceLoader.getInstance().getService(app).getMemberDataType(modelId, busModelId, dim2Members);
        }
        return MemberDataTypeEnum.DEFAULT;
    }

    /**
     * 获取维度类型
     */

    public static DimTypeEnum getDimTypeEnum(MDModel model, String dimNumber) {
        // A null model gives null rather than an exception, so isAccount and the check methods
        // below treat it as "type unknown".
        if (null == model) {
            return null;
        }

        String app = model.getApp();
        if (AppTypeEnum.EMR.getAppNum().equals(app)) {
            EpbsModelCache modelCache = EpbsModelCacheHelper.get(model.getModelId());
            IBizModelDim bizModelDim = modelCache.getBizModelById(model.getBusModelId()).getBizModelDim(dimNumber);
            // Only normal EMR dimensions carry a dimension type. Extension fields, measures and
            // unknown numbers give null.
            if (null != bizModelDim && MDDimTypeEnum.NORMAL == bizModelDim.getMdDimType()) {
                return bizModelDim.getDimType();
            }
            return null;
        }else if (AppTypeEnum.CM.getAppNum().equals(app) || AppTypeEnum.RPT.getAppNum().equals(app)||AppTypeEnum.BGMD.getAppNum().equals(app)) {
            // CM, RPT and BGMD have no dimension metadata here, so the type comes from the fixed
            // number-to-type table in getDimTypeByName.
            return getDimTypeByName(app, dimNumber);
        }

        return null;
    }

    /**
     * True only when the dimension resolves to Account; a null type from getDimTypeEnum gives
     * false.
     */
    public static boolean isAccount(ModelInfo tarModel, String dimNumber) {
        return DimTypeEnum.Account == getDimTypeEnum(tarModel.getMdModel(), dimNumber);
    }

    /**
     * True when the target dimension is Entity, Scenario, Currency, Year or Period. For CM, RPT
     * and BGMD Scenario never comes back, because getDimTypeByName has no case for it. An unknown
     * type gives false.
     */
    public static boolean checkSrcType(ModelInfo tarModel, String targetDim) {
        DimTypeEnum dimTypeEnum = getDimTypeEnum(tarModel.getMdModel(), targetDim);
        return (DimTypeEnum.Entity == dimTypeEnum
                || DimTypeEnum.Scenario == dimTypeEnum
                || DimTypeEnum.Currency == dimTypeEnum
                || DimTypeEnum.Year == dimTypeEnum
                || DimTypeEnum.Period == dimTypeEnum);
    }

    public static boolean checkNoYearPeriod(ModelInfo tarModel, String targetDim) {
        DimTypeEnum dimTypeEnum = getDimTypeEnum(tarModel.getMdModel(),
                targetDim);
        // Unlike checkSrcType, an unknown (null) type counts as true here, since it is neither
        // Year nor Period.
        return (DimTypeEnum.Year != dimTypeEnum && DimTypeEnum.Period != dimTypeEnum);
    }

    /**
     * Splits the attribute maps from getAllDimPair into named sets. Measures go only to metricSet.
     * Normal dimensions go to dimFieldSet and extension fields to extendFieldSet, and both go to
     * dimAndExtendFieldSet. mustInput, extButNotBase and isUnique add to their own sets
     * independently of type.
     */
    public static Map<String,Set<String>> getDimAndExtendAttr(Map<String, Map<String, Object>> allDimAttrMap){
        //维度和扩展字段
        Set<String> dimAndExtendFieldSet = new HashSet<>(16);
        //维度
        Set<String> dimFieldSet = new HashSet<>(16);
        //扩展字段
        Set<String> extendFieldSet = new HashSet<>(16);
        //计量字段
        Set<String> metricSet = new HashSet<>(16);
        //必录字段
        Set<String> mustInputSet = new HashSet<>(16);
        //扩展维度但是不基础数据字段
        Set<String> extButNotBaseSet = new HashSet<>(16);
        //唯一字段
        Set<String> uniqueSet = new HashSet<>(16);
        Map<String,Set<String>> dimAndExtendAttrMap = new HashMap<>(16);
        for (Map.Entry<String, Map<String, Object>> mapEntry : allDimAttrMap.entrySet()) {
            String key = mapEntry.getKey();
            Map<String, Object> value = mapEntry.getValue();
            MDDimTypeEnum mdType = (MDDimTypeEnum)value.get("mdDimType");
            if (mdType == MDDimTypeEnum.MEASURE) {
                metricSet.add(key);
            } else if (mdType == MDDimTypeEnum.NORMAL) {
                dimAndExtendFieldSet.add(key);
                dimFieldSet.add(key);
            } else if (mdType == MDDimTypeEnum.EXDEND) {
                dimAndExtendFieldSet.add(key);
                extendFieldSet.add(key);
            }
            // mustInput is unboxed directly, so every attribute map must hold a Boolean under that
            // key. The two flags below default to false when absent.
            if ((Boolean)value.get("mustInput")) {
                mustInputSet.add(key);
            }
            if ((Boolean)value.getOrDefault("extButNotBase", false)) {
                extButNotBaseSet.add(key);
            }
            // The EMR path in getAllDimPair never sets isUnique, so uniqueSet can only be filled
            // from maps supplied by the CM service.
            if ((Boolean)value.getOrDefault("isUnique", false)) {
                uniqueSet.add(key);
            }
        }
        dimAndExtendAttrMap.put("metricSet", metricSet);
        dimAndExtendAttrMap.put("dimAndExtendFieldSet", dimAndExtendFieldSet);
        dimAndExtendAttrMap.put("mustInputSet", mustInputSet);
        dimAndExtendAttrMap.put("extButNotBaseSet", extButNotBaseSet);
        dimAndExtendAttrMap.put("uniqueSet", uniqueSet);
        dimAndExtendAttrMap.put("dimFieldSet", dimFieldSet);
        dimAndExtendAttrMap.put("extendFieldSet", extendFieldSet);

        return dimAndExtendAttrMap;
    }

    /**
     * 处理存储是通过code的情况
     */
    public static void initModelNumber(MDModel mdModel) {

        // The model show number is filled for any application with a non-null model id; the
        // business-model number only for EMR, and only when that business model is found in the
        // cache.
        if(null != mdModel && !IDUtils.isNull(mdModel.getModelId())){
            EpbsModelCache modelCache = EpbsModelCacheHelper.get(mdModel.getModelId());
            mdModel.setShowNumber(modelCache.getModel().getShowNumber());
            if(AppTypeEnum.EMR.getAppNum().equals(mdModel.getApp())){
                BizModelBean bizModelBean = modelCache.getBizModelById(mdModel.getBusModelId());
                if(null != bizModelBean){
                    mdModel.setBusModelNumber(bizModelBean.getNumber());
                }
            }
        }
    }

    /**
     * 校验清单
     */
    public static Pair<Boolean, String> checkData(String app, Long modelId, Long busModelId, String extModelNumber,
                                                  Map<String,Object>dataMap, CheckListEnum[] checkListAfterMatch,
                                                  List<String> allDim){
        // EMR and CM pass the data map to their SPI checkData as given. BGMD first rebuilds it
        // keyed by dimension number. Any other application passes with (true, "").
        if(AppTypeEnum.EMR.getAppNum().equals(app)) {
           return DISpiServiceLoader.getInstance().getService(app).checkData(modelId, busModelId, extModelNumber, dataMap, checkListAfterMatch);
        }else if(AppTypeEnum.CM.getAppNum().equals(app)) {
            return DISpiServiceLoader.getInstance().getService(app).checkData(modelId, busModelId, extModelNumber, dataMap, checkListAfterMatch);
        } else if (AppTypeEnum.BGMD.getAppNum().equals(app)) {
            // 按维度编码取小写加_t的字段值
            Map<String,Object> dataMapNew = new HashMap<>(16);
            // For BGMD each dimension's value is read from its lowercase number plus "_t". For
            // example "Entity" reads "entity_t". A missing column becomes a null value.
            for (String dim :allDim) {
                dataMapNew.put(dim,dataMap.get(dim.toLowerCase() + "_t"));
            }
            return DISpiServiceLoader.getInstance().getService(app).checkData(modelId, busModelId, extModelNumber, dataMapNew, checkListAfterMatch);
        }
        return Pair.onePair(true,"");
    }

    /**
     * Key column names are lowercased so callers can compare them with lowercase field names
     * regardless of how the database reports case.
     */
    public static List<String> getPrimaryKeys(DBRoute dbRoute,String extendstable){
        Pair<AbsDataSource, DDLWrapper> factoryPair = getDDLWrapperFactory(dbRoute.getRouteKey());
        return factoryPair.p2.getPrimaryKeys(factoryPair.p1, extendstable).stream().map(String::toLowerCase).collect(Collectors.toList());
    }

    public static boolean isExistTable (DBRoute dbRoute,String extendstable){
        Pair<AbsDataSource, DDLWrapper> factoryPair = getDDLWrapperFactory(dbRoute.getRouteKey());
        // The SQLException is logged and rethrown unchecked, so callers such as dropTable do not
        // need a throws clause.
        try {
             return factoryPair.p1.tableExists(extendstable,null);
        } catch (SQLException e) {
            log.error("isExistTable error", e);
            throw new RuntimeException(e);
        }
    }

    public static List<FieldInfo> getFieldInfo(DBRoute dbRoute,String extendstable){
        Pair<AbsDataSource, DDLWrapper> factoryPair = getDDLWrapperFactory(dbRoute.getRouteKey());
        return factoryPair.p2.getFieldInfo(factoryPair.p1, extendstable);
    }


    /**
     * Creates a data source for the route key and the DDL wrapper built for that same data source.
     * The other database helpers take both from this pair so that metadata calls run through a
     * matching pair.
     */
    public static Pair<AbsDataSource, DDLWrapper> getDDLWrapperFactory(String dbRoute) {
        AbsDataSource dataSource = EpbsDataSourceFactory.getDataSource(dbRoute, true);
        DDLWrapper factory = DDLWrapperFactory.factory(dataSource);
        return Pair.onePair(dataSource, factory);
    }

    // 注意适配对应产品每个枚举都要维护
    public static DimTypeEnum getDimTypeByName(String app, String  dimNumber){
        // Matching is on exact, case-sensitive dimension numbers. Names without a case, and
        // applications other than CM, RPT and BGMD, give null.
        DimTypeEnum type = null;
        if (AppTypeEnum.CM.getAppNum().equals(app) || AppTypeEnum.RPT.getAppNum().equals(app)) {
            switch (dimNumber) {
                case "Period":
                    type = DimTypeEnum.Period;
                    break;
                case "Year":
                    type = DimTypeEnum.Year;
                    break;
                case "Entity":
                    type = DimTypeEnum.Entity;
                    break;
                case "Account":
                    type = DimTypeEnum.Account;
                    break;
                case "Currency":
                    type = DimTypeEnum.Currency;
                    break;
            }
        } else if (AppTypeEnum.BGMD.getAppNum().equals(app)) {
            switch (dimNumber) {
                // BGMD's period dimension is named "BudgetPeriod", matching the names that
                // getDimenNumberByType returns for BGMD.
                case "BudgetPeriod":
                    type = DimTypeEnum.Period;
                    break;
                case "Year":
                    type = DimTypeEnum.Year;
                    break;
                case "Entity":
                    type = DimTypeEnum.Entity;
                    break;
                case "Account":
                    type = DimTypeEnum.Account;
                    break;
                case "Currency":
                    type = DimTypeEnum.Currency;
                    break;
            }
        }
        return type;
    }

    /**
     * @return 查询结果总数
     */
    public static Integer getCountByRequest(BizTableRequest tableRequest){
        // The request object is changed in place: it is switched to count-only with an unlimited
        // page size, and a caller reusing it afterwards gets those settings. The total comes from
        // the response pager.
        tableRequest.setCountOnly(true);
        tableRequest.getPager().setPageSize(Integer.MAX_VALUE);
        BizDataModelResponse query = BizModelQueryServiceHelper.query(tableRequest);
        if (!query.isSuccess()) {
            log.error("getCountByRequest error:" + JSONObject.toJSONString(tableRequest));
            throw new KDBizException("getCountByRequest error:" + query.getMessage());
        }
        return query.getPager().getTotal();
    }


    public static DataSet getDataSetByRequest(BizTableRequest tableRequest,String fromMark){
        BizDataModelResponse query = null;
        // Only the exact mark "queryData" uses the regular query; any other mark streams. The mark
        // also prefixes the logged and thrown error text.
        if ("queryData".equals(fromMark)) {
            query = BizModelQueryServiceHelper.query(tableRequest);
        } else {
            query = BizModelQueryServiceHelper.queryStream(tableRequest);
        }

        if (!query.isSuccess()) {
            log.error(fromMark + " error:" + JSONObject.toJSONString(tableRequest));
            throw new KDBizException(fromMark + " error:" + query.getMessage());
        }
        // The response data is cast to a DataSet, so both query forms are expected to return one
        // on success.
        return (DataSet) query.getData();
    }

    /**
     * 获取各产品匹配后的校验清单
     */

    public static CheckListEnum[] getCheckListAfterMatchByApp(String app){
        // Returns a new array on each call, so callers may modify it. EMR and unknown applications
        // get no checks, CM gets seven and BGMD gets two.
        if (AppTypeEnum.EMR.getAppNum().equals(app)) {
            return new CheckListEnum[]{};
        }else if (AppTypeEnum.CM.getAppNum().equals(app)) {
            return new CheckListEnum[]{
                    CheckListEnum.OrgWritePermission,
                    CheckListEnum.PeriodOpen,
                    CheckListEnum.MergeECFlowstatus,
                    CheckListEnum.EntVersion,
                    CheckListEnum.ConInput,
                    CheckListEnum.Conversion,
                    CheckListEnum.DataLock};
        } else if (AppTypeEnum.BGMD.getAppNum().equals(app)) {
            return new CheckListEnum[]{
                    CheckListEnum.OrgWritePermission,
                    CheckListEnum.DataLock
            };
        }
        return new CheckListEnum[]{};
    }


    public static boolean checkIsCkDataBase(DBRoute dbRoute) {
        List<DBConfig> dbConfigs = EpbsDataSourceFactory.loadDBConfigs(dbRoute.getRouteKey());
        // With no configuration for the route the answer is false.
        if (dbConfigs == null || dbConfigs.size() == 0) {
            return false;
        }

        // Only the first config's database type is checked, compared case-insensitively.
        // requireNonNull throws if that type is missing.
        if (((DBType)Objects.requireNonNull(dbConfigs.get(0).getDBType())).name().equalsIgnoreCase("ClickHouse")) {
            return true;
        }else {
            return false;
        }
    }

    /**
     * Loads the status row whose deployid is the batch number, sets the new state and the modify
     * and end times, and stores the elapsed time since createtime. Both the saved row and the
     * application cache, under "epdm_etl_running_status:" plus the batch number for 3600 seconds,
     * then carry the state number.
     */
    public static void updateEtlRunningStatus(Long batchNo,ETLStatusEnum state){
        DynamicObject runningStatus = BusinessDataServiceHelper.loadSingle("epdm_etl_running_status", new QFilter[]{new QFilter("deployid", "=", batchNo)});
        runningStatus.set("state", state.getNumber());
        runningStatus.set("modifytime", new Date());
        runningStatus.set("endtime", new Date());
        Date created = runningStatus.getDate("createtime");
        // Elapsed milliseconds from createtime to now, before formatting. Example: a row created
        // 90,000 ms earlier passes 90000 to EtlUtil.formatDuring.
        long runtime = System.currentTimeMillis() - created.getTime();
        runningStatus.set("runtime", EtlUtil.formatDuring(runtime));
        SaveServiceHelper.save(new DynamicObject[]{runningStatus});
        AppCacheServiceHelper.put("epdm_etl_running_status" + ":" + batchNo, state.getNumber(), 3600);
    }

    public static String getDefaultYearString() {
        return "year";
    }

    public static String getDefaultPeriodString() {
        return "period";
    }

    public static String getSchemeParamValue(DynamicObject schemeDyn,String paramName){
        // Scans the scheme's parameter entries and returns the default value of the first one
        // whose paramname equals the given name. Returns "" when there are no entries or no match.
        DynamicObjectCollection params = schemeDyn.getDynamicObjectCollection("entryentity");
        if (params.isEmpty()) {
            return "";
        }
        for (DynamicObject param : params) {
            if (param.getString("paramname").equals(paramName)) {
                return param.getString("defaultvalue");
            }
        }
        return "";
    }
    public static List<String> getSchemeParamValueList(DynamicObject schemeDyn,String paramName){
        String value = getSchemeParamValue(schemeDyn, paramName);
        // Splits on commas without trimming, so "a, b" gives "a" and " b". A non-empty value gives
        // a fixed-size list backed by the split array; an empty value gives a new modifiable list.
        return StringUtils.isNotEmpty(value) ? Arrays.asList(value.split(",")) : new ArrayList<>();
    }


}
