/*
 * Buffers data-trace source records for cells of a model paired with an extension model, writes
 * them to the database, and reads them back by the cell's dimension members. A cell's members are
 * joined in a fixed order: the preset dimensions, then the user dimensions mapped through the
 * model's field mapping, then the extension model's column dimensions. The joined string becomes a
 * search key made of its hash code followed by its MD5. saveCellDataTemp fills an in-memory map
 * keyed by that search key and flushes it to a thread pool when it is full. saveCellDataPremanent
 * also flushes it on demand, and the pool task deletes matching rows and saves the new ones in one
 * transaction. queryDataTraceFrom rebuilds the same key to read the stored JSON back.
 */
package kd.epm.epdm.business.di.datatrace;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.mservice.AppBizServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.thread.EpbsThreadPools;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.common.util.StringUtils;

import org.apache.commons.lang.SerializationUtils;

/**
 * 扩展模型，维度关联
 *
 */
public class DataTrace2FromExService {

    private static final int dataLength = 1000;
    /**
     * Buffer threshold: once dataFromMap holds this many distinct search keys, saveCellDataTemp
     * triggers a flush.
     */
    private int save_size = 10000;
    /**
     * The order of this list, filled in the static block, is the order members are concatenated
     * into the search key, so reordering it changes every key.
     */
    private static final LinkedList<String> preDimensionList = new LinkedList<>();//预置维度
    /**
     * User dimension slots dim1 to dim6, resolved to dimension numbers through fieldDimMap; only
     * slots that have a mapping add to the key.
     */
    private static final LinkedList<String> userDimensionList = new LinkedList<>();

    /**
     * Pending records keyed by search key; a later cell with the same key replaces the earlier one
     * before it is written.
     */
    private Map<String, DataTraceInfo> dataFromMap = new HashMap<>();
    private Long modelId = 0L;
    private Long extendsmodelId;


    private Map<String, String> fieldDimMap;//关联字段维度

    /**
     * Dimensions that must be present in a member map: the seven defaults from getPreDimSet plus
     * each extension-type dimension of the extension model. If one is missing, building a key
     * throws KDBizException.
     */
    private Set<String> extSet;
    private Set<String> colSet;//关联字段非扩展维度


    /**
     * The field mapping and both dimension sets are loaded once here from the CM app service.
     * modelId must be assigned first because getExtDimensionSet reads the field.
     */
    public DataTrace2FromExService(Long modelId, Long extendsmodelId) {
        this.modelId = modelId;
        this.extendsmodelId = extendsmodelId;
        fieldDimMap = getDimensionPair(modelId);
        Pair<Set<String>, Set<String>> extFieldPair = getExtDimensionSet(extendsmodelId);
        extSet = extFieldPair.p1;
        colSet = extFieldPair.p2;
    }


    /**
     * 按扩展模型维度类型拆分：扩展维度并入预置维度集合，其余作为列字段维度
     */
    private Pair<Set<String>, Set<String>> getExtDimensionSet(Long extendsmodelId) {
        // The call uses the modelId field, not a parameter, so it depends on the constructor
        // having set it.
        EpbsOperationResult<Map<String, Map<String, Object>>> result = AppBizServiceHelper.proxy(AppTypeEnum.CM).getAllDimenExByExModel(modelId, extendsmodelId);
        Map<String, Map<String, Object>> data = result.getData();
        Set<String> dimSet = getPreDimSet();
        Set<String> colSet = new HashSet<>(16);
        // With no data returned, extSet holds just the seven defaults and colSet stays empty, so
        // column dimensions add nothing to the key.
        if (data != null) {
            data.forEach((dimNum, mapInfo) -> {
                MDDimTypeEnum mdDimType = (MDDimTypeEnum) mapInfo.get("mdDimType");
                if (MDDimTypeEnum.EXDEND == mdDimType) {
                    dimSet.add(dimNum);
                } else {
                    colSet.add(dimNum);
                }
            });
        }
        return Pair.onePair(dimSet, colSet);
    }

    /**
     * Only these seven of the twelve preset dimensions are mandatory. The other five are still
     * appended when absent, as the text "null", unless they are also extension dimensions.
     */
    private Set<String> getPreDimSet() {
        Set<String> dimSet = new LinkedHashSet<>(16);
        dimSet.add("Entity");
        dimSet.add("Scenario");
        dimSet.add("Year");
        dimSet.add("Period");
        dimSet.add("Process");
        dimSet.add("Currency");
        dimSet.add("AuditTrail");
        return dimSet;
    }

    /**
     * Buffers one cell's trace source. It returns true in every case, including when this call
     * also flushed the buffer.
     */
    public boolean saveCellDataTemp(Map<String, String> dimMemberMap, DataTraceFrom dataFrom) {
        // extSet is set in the constructor, so this reload only runs if it has since been set to
        // null.
        if (extSet == null) {
            Pair<Set<String>, Set<String>> extFieldPair = getExtDimensionSet(extendsmodelId);
            extSet = extFieldPair.p1;
            colSet = extFieldPair.p2;
        }

        Pair<String, Pair<String, String>> searchKeyPair = getSearchKey(dimMemberMap);//生成存储的key及年期

        DataTraceInfo dti = getNewDataTraceInfo(searchKeyPair, dataFrom);
        if (dti != null) {
            dataFromMap.put(searchKeyPair.p1, dti);
        }

        // 保存数据
        if (dataFromMap.size() >= save_size) {//10000条数据保存一次
            // Passing "fromType_inner" makes saveCellDataPremanent re-check the size before
            // submitting the save.
            saveCellDataPremanent("fromType_inner");
        }
        return true;
    }

    /**
     * Copies year and period out of the key pair for the grouped delete in doSave, and stamps the
     * current user and time.
     */
    private DataTraceInfo getNewDataTraceInfo(Pair<String, Pair<String, String>> searchKeyPair, DataTraceFrom dataFrom) {
        DataTraceInfo dti = new DataTraceInfo();
        dti.setModelId(modelId);
        dti.setSearchKey(searchKeyPair.p1);
        dti.setYear(searchKeyPair.p2.p1);
        dti.setPeriod(searchKeyPair.p2.p2);
        dti.setUpdateDate(new Date());
        long userId = RequestContext.get().getCurrUserId();
        dti.setModifierId(userId);
        // The DataTraceFrom is deep-copied through serialization, so later changes the caller
        // makes to the same object do not reach the buffered record.
        dti.setDtf((DataTraceFrom) SerializationUtils.clone(dataFrom));
        return dti;
    }

    /**
     * 生成策略：由预置维度、用户自定义维度、列字段维度组合构成，取hash值拼接md5
     *
     * @param dimension
     * @return
     */
    private Pair<String, Pair<String, String>> getSearchKey(Map<String, String> dimension) {
        // The parts are concatenated with no separator, so members such as "A","BC" and "AB","C"
        // build the same string and therefore the same key.
        StringBuilder sb = new StringBuilder();
        Pair<String, String> yearPeriod = getPreSb(sb, dimension);//预置维度 拼接
        getUserSb(sb, dimension);//用户自定义维度 拼接
        getColSb(sb, dimension);//列字段 =关联维度
        // For a joined string s, the key is String.hashCode of s (it may be negative and carry a
        // leading minus) followed by StringUtils.stringToMD5 of s.
        String searchKey = getSearchKeyByStr(sb.toString());
        return Pair.onePair(searchKey, yearPeriod);
    }

    private void getColSb(StringBuilder sb, Map<String, String> dimension) {
        // Column dimensions have no presence check, so a missing member appends "null" instead of
        // throwing.
        for (String col : colSet) {
            sb.append(dimension.get(col));
        }
    }

    /**
     * hash值拼接md5生成key
     *
     * @param searchKey
     * @return
     */
    private String getSearchKeyByStr(String searchKey) {
        return searchKey.hashCode() + StringUtils.stringToMD5(searchKey);
    }


    /**
     * 内部异步同步数据数据库
     *
     * @param fromType ：
     *                 fromType_inner:缓存数量达到save_size时存储
     *                 其他：直接存储
     */
    public boolean saveCellDataPremanent(String fromType) {
        // 从内部异步同步到数据库
        if ("fromType_inner".equals(fromType) && dataFromMap.size() < save_size) {
            return false;
        }

        log.info("DataTrace2FromService saveCellData: " + modelId + " dataFromMapsize: " + dataFromMap.size());

        // Values are copied to a new list because the map is cleared right after submission while
        // doSave runs on another thread.
        List<DataTraceInfo> values = new ArrayList<>(16);
        values.addAll(dataFromMap.values());

        Runnable runner = () -> doSave(values);
        // The save is asynchronous: this method returns before rows are written, and a failure is
        // raised on the pool thread, not to the caller.
        EpbsThreadPools.runDataTraceFromThread(runner);
        dataFromMap.clear();
        return true;
    }

    private void doSave(List<DataTraceInfo> dataFromTempList) {
        log.debug("DataTrace2FromExService size: " + dataFromTempList.size());
        List<DynamicObject> dataEntities = new ArrayList<>(dataFromTempList.size());
        Map<String, Map<String, List<Object>>> yearPeriodKeyMap = new HashMap<>(16);
        // This local shadows the field and ends up holding the last record's model id. Every
        // record built by getNewDataTraceInfo carries the instance's modelId.
        Long modelId = 0L;
        String year = null;
        String period = null;
        for (DataTraceInfo info : dataFromTempList) {
            modelId = info.getModelId();
            year = info.getYear();
            period = info.getPeriod();
            String searchKey = info.getSearchKey();

            // Records whose DataTraceFrom is null are not saved, but their keys are still grouped
            // below, so any stored rows with those keys are still deleted.
            if (info.getDtf() != null) {
                DynamicObject dataEntity = BusinessDataServiceHelper.newDynamicObject("epdm_didatatracefromx");
                dataEntity.set("model", modelId);
                dataEntity.set("extendsmodel", extendsmodelId);
                dataEntity.set("yearnumber", year);
                dataEntity.set("periodnumber", period);

                dataEntity.set("modifydate", info.getUpdateDate());
                dataEntity.set("modifier", info.getModifierId());
                dataEntity.set("searchkey", searchKey);

                dataEntity.set("exeid", info.getDtf().getEi());

                dataEntity.set("datafrom", JSONUtils.toJson(info.getDtf()));
                dataEntities.add(dataEntity);
            }
            // Example: keys k1 and k2 with period P1, and k3 with period P2, all in year Y. These
            // give map {Y: {P1: [k1, k2], P2: [k3]}}, and so two delete statements.
            yearPeriodKeyMap.computeIfAbsent(year, k -> new HashMap<>(16)).computeIfAbsent(period, k -> new ArrayList<>(16)).add(searchKey);
        }


        // The deletes and the save share one required transaction, so a failure in either rolls
        // back both.
        try (TXHandle tx = TX.required()) {
            SqlBuilder sqlb = new SqlBuilder();
            try {
                if (!yearPeriodKeyMap.isEmpty()) {
                    for (Map.Entry<String, Map<String, List<Object>>> yearEntry : yearPeriodKeyMap.entrySet()) {
                        for (Map.Entry<String, List<Object>> periodEntry : yearEntry.getValue().entrySet()) {
                            sqlb = new SqlBuilder();
                            // Each delete is limited to model, extension model, year, period and
                            // the listed keys, so existing rows for a key are replaced rather than
                            // duplicated.
                            sqlb.append("delete from t_epdm_didatatracefromx where fmodelid = ? and fextendsmodelid = ? and fyearnumber = ? and fperiodnumber = ?  and ",//数据来源表
                                    modelId, extendsmodelId, yearEntry.getKey(), periodEntry.getKey());
                            sqlb.appendIn("fsearchkey", periodEntry.getValue());
                            DB.execute(new DBRoute("EPM.EPDM"), sqlb);
                        }
                    }
                }

                SaveServiceHelper.save(dataEntities.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                tx.markRollback();
                log.error("DataTrace2FromExService error", e);
                throw new KDBizException(String.format(ResManager.loadKDString("SQL语句：%1$s，失败原因：%2$s。",
                        "DataTrace2FromExService_1", "epm-epml-business"), ("delete t_epdm_didatatracefromx:" + sqlb), e));
            }
        }
    }

    /**
     * Returns the stored source for the cell, or null if nothing is stored. If the first lookup
     * misses, the caller's map is changed: its Process value is swapped, and it stays that way
     * after the method returns.
     */
    public DataTraceFrom queryDataTraceFrom(Map<String, String> dimension) {
        DynamicObjectCollection data = getData(dimension);
        if (data != null && !data.isEmpty()) {
            return collectDataTraceFrom(data);
        } else {
            //针对IRpt与EIRpt两者切换查询，否则返回空
            String process = dimension.get("Process");
            // Only IRpt and EIRpt get a second lookup with the other value; any other Process
            // returns null after one miss.
            if ("IRpt".equals(process)) {
                dimension.put("Process", "EIRpt");
            } else if ("EIRpt".equals(process)) {
                dimension.put("Process", "IRpt");
            } else {
                return null;
            }
            data = getData(dimension);
            if (data != null && !data.isEmpty()) {
                return collectDataTraceFrom(data);
            }
        }
        return null;
    }

    /**
     * The lookup key is built exactly as when saving. The member map therefore needs the same
     * members, and a missing required dimension throws here too.
     */
    private DynamicObjectCollection getData(Map<String, String> dimension) {
        Pair<String, Pair<String, String>> searchKeyPair = getSearchKey(dimension);

        QFBuilder builder = new QFBuilder("model", "=", modelId);
        builder.add("extendsmodel", "=", extendsmodelId);
        builder.add("searchkey", "=", searchKeyPair.p1);
        builder.add("yearnumber", "=", dimension.get("Year"));
        builder.add("periodnumber", "=", dimension.get("Period"));
        log.info("DataTrace2FromService query" + " dimension: " + dimension.toString() + " filter: " + builder.toString());
        return QueryServiceHelper.query("epdm_didatatracefromx",
                "datafrom",
                builder.toArray()
        );
    }

    private DataTraceFrom collectDataTraceFrom(DynamicObjectCollection data) {
        // Only the first row is parsed, and doSave deletes rows with the same key, year and period
        // before saving new ones.
        return JSONUtils.parse(data.get(0).getString("datafrom"), DataTraceFrom.class);
    }


    /**
     * For each slot that has a mapping, appends the member of the mapped dimension. Slots without
     * a mapping are skipped entirely.
     */
    private void getUserSb(StringBuilder sb, Map<String, String> dimension) {
        String dim = null;
        String number = null;
        for (int i = 0; i < userDimensionList.size(); i++) {
            dim = userDimensionList.get(i);
            number = fieldDimMap.get(dim);
            if (number != null) {
                if (extSet.contains(number) && !dimension.containsKey(number)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("维度%s缺失参数。",
                            "DataTrace2FromExService_2", "epm-epml-business"), number));
                }
                // A dim1 slot mapped to c1None contributes nothing, so such cells share keys
                // regardless of that member.
                if ("dim1".equals(dim) && "c1None".equals(number)) {
                    //当c1为c1None时，不拼入key
                } else {
                    sb.append(dimension.get(number));
                }
            }
        }
    }


    /**
     * Appends the members of all twelve preset dimensions in list order and returns the Year and
     * Period members as a pair. Either value is null if that member is absent from the map.
     */
    private Pair<String, String> getPreSb(StringBuilder sb, Map<String, String> dimension) {
        String number = null;
        String year = null;
        String period = null;
        for (int i = 0; i < preDimensionList.size(); i++) {
            number = preDimensionList.get(i);
            if (extSet.contains(number) && !dimension.containsKey(number)) {
                throw new KDBizException(String.format(ResManager.loadKDString("维度%s缺失参数。",
                        "DataTrace2FromExService_2", "epm-epml-business"), number));
            }
            sb.append(dimension.get(number));
            if ("Year".equals(number)) {
                year = dimension.get(number);
            }
            if ("Period".equals(number)) {
                period = dimension.get(number);
            }

        }
        return Pair.onePair(year, period);
    }

    /**
     * 构建映射字段到维度编码的映射关系
     *
     * @param modelId
     * @return
     */
    private Map<String, String> getDimensionPair(long modelId) {
        // Inverts the service data into mapped-field to dimension-number entries. Dimensions with
        // a null or empty mapping are skipped, and if two dimensions share a mapped field, the one
        // visited later wins.
        Map<String, String> dimMap = new HashMap<>(16);
        EpbsOperationResult<Map<String, Map<String, Object>>> result = AppBizServiceHelper.proxy(AppTypeEnum.CM).getDimFieldMap(modelId, Sets.newHashSet("fieldmapped"));
        Map<String, Map<String, Object>> data = result.getData();
        if (data != null) {
            data.forEach((dimNum, dimInfo) -> {
                String fieldMapped = (String) dimInfo.get("fieldmapped");
                if (fieldMapped != null && !fieldMapped.isEmpty()) {
                    dimMap.put(fieldMapped, dimNum);
                }
            });
        }
        return dimMap;
    }


    static {
        // Filled once at class load; the list order here sets the key layout used by saving and
        // querying.
        preDimensionList.add("Entity");
        preDimensionList.add("Scenario");
        preDimensionList.add("Year");
        preDimensionList.add("Period");
        preDimensionList.add("Process");
        preDimensionList.add("Currency");
        preDimensionList.add("AuditTrail");
        preDimensionList.add("ChangeType");
        preDimensionList.add("MyCompany");
        preDimensionList.add("InternalCompany");
        preDimensionList.add("MultiGAAP");
        preDimensionList.add("DataSort");

        userDimensionList.add("dim1");
        userDimensionList.add("dim2");
        userDimensionList.add("dim3");
        userDimensionList.add("dim4");
        userDimensionList.add("dim5");
        userDimensionList.add("dim6");

    }

    private static final Log log = LogFactory.getLog(DataTrace2FromExService.class);
}
