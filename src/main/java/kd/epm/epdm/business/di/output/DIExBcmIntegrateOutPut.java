/*
 * Saves integrated rows as extension data of a business model through the CM application's SPI
 * service, with one call per group of rows that share the same dimension members. The constructor
 * gathers the state the save path reuses: the trace service, the fixed dimension names, the
 * extension columns whose codes are numbers, and default AuditTrail and Scenario members. doOutput
 * groups the rows, builds each group's fixed-member map and saves the group. When tracing is on it
 * then records one trace entry per row and flushes them. Finally it adds to the insert counters in
 * the context.
 */
package kd.epm.epdm.business.di.output;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.di.spi.DISpiServiceLoader;
import kd.epm.epbs.business.mservice.AppBizServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.business.di.ctx.DIContextParam;
import kd.epm.epdm.business.di.ctx.DIIIntegrateContext;
import kd.epm.epdm.business.di.ctx.IValueItem;
import kd.epm.epdm.business.di.ctx.ValueItem;
import kd.epm.epdm.business.di.ctx.ValueList;
import kd.epm.epdm.business.di.datatrace.DataTrace2FromExService;
import kd.epm.epdm.business.di.datatrace.DataTraceFrom;
import kd.epm.epdm.business.di.enums.DataTraceSourceEnum;
import kd.epm.epdm.business.di.util.DIIntegrationUtil;

import org.apache.commons.lang3.time.StopWatch;

/**
 * 报表平台（非事务性模型）自由表或字段扩展数据集成
 */
public class DIExBcmIntegrateOutPut extends AbstractDIOutput {
    private static WatchLogger log = EpbsLogFactory.getWatchLogInstance(true, DIExBcmIntegrateOutPut.class);
    private DataTrace2FromExService dataTraceService;

    /**
     * Dimensions whose members come from each group key rather than from each row when trace data
     * is built.
     */
    private List<String> fixDims;

    /**
     * Extension columns whose values count as numbers; a missing value in one of these traces as 0
     * instead of an empty string.
     */
    private Set<String> numberValueSet;
    /**
     * 存储取业务模型默认成员
     */
    private Map<String, String> defaultMap;

    public DIExBcmIntegrateOutPut(DIIIntegrateContext ctx) {
        super(ctx);
        dataTraceService = new DataTrace2FromExService((Long) ctx.getModel().p1,(Long) ctx.getBusModel().p1);

        fixDims = Lists.newArrayList("Entity", "Scenario", "Year", "Period", "Currency", "Process");
        // 外部应用接口
        EpbsOperationResult<Map<String, Set<String>>> result = AppBizServiceHelper.proxy(AppTypeEnum.getEnumByAppnum(_ctx.getApp()))
                .getNumOrDataExtMembers((Long) ctx.getModel().p1,(Long) ctx.getBusModel().p1);
        // 编码类型为数字的扩展字段
        Map<String, Set<String>> extMemberMap = result.getData();
        if (extMemberMap != null) {
            // Only the number entry of the service result is used; without data or without that
            // entry the set stays empty.
            numberValueSet = extMemberMap.getOrDefault("number", new HashSet<>(16));
        } else
            numberValueSet = new HashSet<>(16);

        defaultMap = getTrgDefValues();
    }

    private Map<String, String> getTrgDefValues() {
        Map<String, String> trgDefValues = new HashMap<>(3);
        // Only AuditTrail and Scenario are kept, each with the first member of its default
        // mapping, so the map has at most two entries.
        _ctx.getDefMapping().forEach((dimNumber, members) -> {
            if ("AuditTrail".equals(dimNumber) || "Scenario".equals(dimNumber)) {
                trgDefValues.put(dimNumber, members.get(0));
            }
        });
        return trgDefValues;
    }

    @Override
    public void doOutput() {
        ValueList valueList = _ctx.getValueList();
        log.startWatch();
        String message = (String) _ctx.getCustomParam("spendTimeMessage");
        StringBuilder logMsg = new StringBuilder(StringUtils.isEmpty(message) ? "" : message);
        StopWatch sw = new StopWatch();
        sw.start();
        // An empty or missing value list ends the call with the context counters untouched.
        if (null == valueList || valueList.isEmpty()) {
            return;
        }
        try {

            // 按维度字段分组
            Collection<Pair<List<String>, List<Map<String, Object>>>> datas = groupDataWithFixDim(valueList);
            //目标维度
            List<String> dimFieldList = (List<String>) _ctx.getCustomParam(DIContextParam.DIM_FIELD_LIST);
            List<String> extendFieldList = (List<String>) _ctx.getCustomParam(DIContextParam.EXTEND_FIELD_LIST);
            List<String> metricList = (List<String>) _ctx.getCustomParam(DIContextParam.METRIC_LIST);

            // Maps each dimension field to its position, which is also its position in every group
            // key list built by groupDataWithFixDim.
            Map<String, Integer> dimMemberIndexMap = new HashMap<>(dimFieldList.size());
            for (int index = 0; index < dimFieldList.size(); index++) {
                dimMemberIndexMap.put(dimFieldList.get(index), index);
            }

            int insertOlapCount = 0;
            Long countTime = 0L;

            for (Pair<List<String>, List<Map<String, Object>>> pair : datas) {
                Map<String, String> fixDimMemberMap = new HashMap<>(fixDims.size());
                List<String> fixDimMemberList = pair.p1;
                List<Map<String, Object>> datalist = pair.p2;

                // Fixed dimensions absent from the dimension field list are left out of the map.
                for (String dimNumber : fixDims) {
                    Integer dimIndex = dimMemberIndexMap.get(dimNumber);
                    if (null != dimIndex) {
                        fixDimMemberMap.put(dimNumber, fixDimMemberList.get(dimIndex));
                    }
                }
                //默认成员
                fixDimMemberMap.putAll(defaultMap);

                insertOlapCount += datalist.size();
                Long startTime = System.currentTimeMillis();
                // The merge flag from isMerge goes along with each group's rows.
                DISpiServiceLoader.getInstance().getService(AppTypeEnum.CM.getAppNum())
                        .saveExBcmData((Long) _ctx.getModel().p1, (Long) _ctx.getBusModel().p1, dimFieldList,
                                extendFieldList, metricList, datalist, isMerge());
                // 保存数据追溯信息
                saveDataTraceInfo(fixDimMemberMap, extendFieldList, datalist);
                // countTime covers both the save and the trace writes for the group.
                countTime += System.currentTimeMillis() - startTime;
            }

            sw.stop();
            _ctx.putCustomParam("spendTimeMessage", logMsg.toString());
            int oldCount = 0;
            Integer oldCountO = (Integer) _ctx.getCustomParam(DIContextParam.INSERTOLAP_COUNT);
            if (null != oldCountO) {
                oldCount = oldCountO;
            }
            // The row count adds to any earlier INSERTOLAP_COUNT in the context, while OLAP_TIME
            // is replaced by this call's total.
            _ctx.putCustomParam(DIContextParam.INSERTOLAP_COUNT, oldCount + insertOlapCount);
            _ctx.putCustomParam(DIContextParam.OLAP_TIME, countTime);
        } catch (Exception e) {
            log.error("DIExBcmIntegrateOutPut.doOutput error:", e);
            // Any failure is logged and rethrown as a system-error KDException; groups saved
            // before the failure are not undone here.
            throw new KDException(BosErrorCode.systemError, e);
        }

    }

    private void saveDataTraceInfo(Map<String, String> fixDim, List<String> extFieldList, List<Map<String, Object>> datalist) {
        if (isOpenTrace) {
            // Target dimensions that are neither fixed nor extension columns are read from each
            // row itself.
            List<String> dims = _ctx.getAllTarDim().stream().filter(key -> !fixDim.containsKey(key) && !extFieldList.contains(key)).collect(Collectors.toList());
            for (Map<String, Object> data : datalist) {
                Pair<Map<String, String>, DataTraceFrom> pair = buildDataTraceInfo(data, fixDim, dims, extFieldList);
                if (pair != null) {
                    // Entries are staged per row, then written permanently once for the whole
                    // group.
                    dataTraceService.saveCellDataTemp(pair.p1, pair.p2);
                }
            }
            //保存 全部入库
            dataTraceService.saveCellDataPremanent("fromType_bus");
        }
    }

    /**
     * 组装集成记录参数
     */
    private Pair<Map<String, String>, DataTraceFrom> buildDataTraceInfo(Map<String, Object> data, Map<String, String> fixDim, List<String> dims, List<String> cols) {
        if (!isOpenTrace) {
            return null;
        }
        // Copied so that the group's shared fixed map is not changed per row.
        Map<String, String> fixDimSave = new HashMap<>(fixDim);
        for (String dim : dims) {
            // Each such dimension must be present and non-null in the row, since its value is
            // turned into a string.
            fixDimSave.put(dim, data.get(dim).toString());
        }
        // 添加扩展属性
        for (String col : cols) {
            Object value = data.get(col);
            if (value == null) {
                if (numberValueSet.contains(col)) {
                    fixDimSave.put(col, "0");
                } else
                    fixDimSave.put(col, "");
                continue;
            }

            // Dates are cut to whole seconds and stored as epoch milliseconds, so 12:00:00.750 and
            // 12:00:00.200 give the same value, ending in 000.
            if (value instanceof java.util.Date) {
                // 时间截断到秒
                java.util.Date date = (java.util.Date) value;
                Instant truncatedInstant = date.toInstant().truncatedTo(ChronoUnit.SECONDS);
                date = Date.from(truncatedInstant);
                fixDimSave.put(col, date.getTime() + "");
            } else if (value instanceof BigDecimal) {
                // BigDecimal values drop trailing zeros in plain form: 1.500 becomes 1.5 and
                // 100.00 becomes 100.
                fixDimSave.put(col, ((BigDecimal) value).stripTrailingZeros().toPlainString());
            } else
                fixDimSave.put(col, value.toString());
        }
        // 封装固定值
        DataTraceFrom dataTraceFrom = new DataTraceFrom();
        // The year and period custom params hold the dimension keys whose members are looked up
        // here.
        dataTraceFrom.setFy(fixDimSave.get(_ctx.getCustomParam("year")));
        dataTraceFrom.setPd(fixDimSave.get(_ctx.getCustomParam("period")));
        dataTraceFrom.setMdi((Long) _ctx.getModel().p1);
        dataTraceFrom.setMi(RequestContext.get().getCurrUserId());
        dataTraceFrom.setUd(new Date());
        dataTraceFrom.setFi((Long) data.get("idnew"));
        dataTraceFrom.setSi((Long) _ctx.getSchema().p1);
        dataTraceFrom.setF(DataTraceSourceEnum.DI_EX_OUTPUT.getCode());
        dataTraceFrom.setEi((Long) _ctx.getCustomParam(DIContextParam.EXEID));

        // The JSON payload records the row's idnew, the convertTable param, the scheme and the
        // execution id.
        JSONObject objJson = new JSONObject();
        objJson.put("id", data.get("idnew"));
        objJson.put("table", _ctx.getCustomParam("convertTable"));
        objJson.put("scheme", _ctx.getSchema().p1);
        objJson.put("executeId", _ctx.getCustomParam(DIContextParam.EXEID));
        dataTraceFrom.setD(objJson.toString());

        return Pair.onePair(fixDimSave, dataTraceFrom);
    }


    protected Collection<Pair<List<String>, List<Map<String, Object>>>> groupDataWithFixDim(ValueList valueList) {

        Map<String, Pair<List<String>, List<Map<String, Object>>>> data = new HashMap<>(16);

        List<String> dimFieldList = (List<String>) _ctx.getCustomParam(DIContextParam.DIM_FIELD_LIST);

        for (IValueItem valueItem : valueList.getValueList()) {
            // The key is each dimension field's value joined by |; for example, E01 and P1 give
            // E01|P1. The value list itself is kept as the group's key list.
            List<String> collect = dimFieldList.stream().map(e -> (String) valueItem.getProperty(e)).collect(Collectors.toList());
            String key = String.join("|", collect);
            ((List) data.computeIfAbsent(key, k -> Pair.onePair(collect, new ArrayList(10))).p2)
                    .add(((ValueItem) valueItem).getProperties());
        }
        // Groups come back in HashMap order, not input order.
        return data.values();
    }


    /**
     * 是否合并
     */
    @Override
    public boolean isMerge() {
        // Decided once and cached in the base-class field: merge is true when the scheme has no
        // replace import mode.
        if (isMerge == null) {
            Long replaceImportMode = DIIntegrationUtil.getReplaceImportMode((Long) _ctx.getSchema().p1);
            isMerge = Objects.isNull(replaceImportMode);
        }
        return isMerge;
    }

    @Override
    public List<String> getIdNews() {
        return null;
    }
}
