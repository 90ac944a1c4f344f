/*
 * Builds a single compute job for a grouped aggregation over multidimensional data, runs it
 * through the epdm ComputeService, and returns the result rows. executeJob drives the flow: it
 * resolves the field map once, then assembles a config, an input section (row metadata plus a
 * serialized MDD query source), a MAP transfer that turns the detail's expression into one numeric
 * column, a REDUCE transfer that groups by the detail's dims and aggregates that column, and a
 * DATASET output. The aggregated column's name comes from getGroupResultKey and links the MAP,
 * REDUCE, output and result-formatting steps. Group settings and extracted expression words are
 * cached in ThreadCache, so repeated lookups in one thread share the same objects.
 */
package kd.epm.epdm.business.quota.helper;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.epbs.business.dataengine.MDDRequest;
import kd.epm.epbs.business.dataengine.enums.computing.FuncParamRefEnum;
import kd.epm.epbs.business.dataengine.enums.computing.MapFuncTypeEnum;
import kd.epm.epbs.business.dataengine.enums.computing.ReduceFuncTypeEnum;
import kd.epm.epbs.business.dataengine.enums.schedule.JobTypeEnum;
import kd.epm.epbs.business.dataengine.enums.schedule.OutputTypeEnum;
import kd.epm.epbs.business.dataengine.enums.schedule.TransferTypeEnum;
import kd.epm.epbs.business.dataengine.schedule.bean.EPDMComputeRequest;
import kd.epm.epbs.business.dataengine.schedule.bean.EPDMComputeResponse;
import kd.epm.epbs.business.dataengine.schedule.bean.JobConfig;
import kd.epm.epbs.business.dataengine.schedule.entity.FuncParamEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.MDDInputSourceEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.OutputEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.RowMetaEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.TransferEntity;
import kd.epm.epbs.business.dataengine.schedule.helper.JobServiceHelper;
import kd.epm.epbs.business.mservice.EPDMDataRequest;
import kd.epm.epbs.business.mservice.EPDMGroup;
import kd.epm.epbs.business.relation.model.RdQueryComInfo;
import kd.epm.epbs.common.enums.DataQueryGroupActionEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epdm.business.di.membermap.model.FieldInfo;
import kd.epm.epdm.business.quota.model.OlapDetail;
import kd.epm.epdm.business.quota.model.OlapDetailDim;

/**
 * Each instance is bound to one OlapDetail through get, and every builder method below reads that
 * detail.
 */
public class QuotaOlapJobHelper {

    private OlapDetail olapDetail;

    private QuotaOlapJobHelper(OlapDetail olapDetail) {
        this.olapDetail = olapDetail;
    }

    public static QuotaOlapJobHelper get(OlapDetail olapDetail) {
        return new QuotaOlapJobHelper(olapDetail);
    }

    /**
     * 创建并提交计算任务，返回查询结果
     *
     * @return 结果数据
     */
    public List<Map<String, Object>> executeJob() {

        // Resolved once and passed to every builder, so the field types of row metadata and
        // expression words all come from the same map.
        Map<String, FieldInfo> fieldMap = getFieldMap();

        Map<String, Object> requestMap = new HashMap<>(16);
        requestMap.put("config", getConfig());

        requestMap.put("input", getInput(fieldMap));

        TransferEntity transfersMap = getTransfersMap(fieldMap);
        // The reduce transfer takes the map transfer's number as its parent, chaining MAP then
        // REDUCE; the output below takes the reduce number as its parent in the same way.
        TransferEntity transferReduce = getTransfersReduce(fieldMap, transfersMap.getNumber());
        requestMap.put("transfers", Lists.newArrayList(transfersMap, transferReduce));

        requestMap.put("outputs", Lists.newArrayList(getOutputs(fieldMap, transferReduce.getNumber())));

        String json = JSONObject.toJSONString(requestMap);

        // taskId starts null for the create call; create returns the task id and job number that
        // submit needs.
        Long taskId = null;
        List<String> jobNumbers = new ArrayList<>();

        EPDMComputeRequest computeRequest = new EPDMComputeRequest(json, JobTypeEnum.SINGLE.name(), taskId, null);
        EPDMComputeResponse response = invokeBizService("create", computeRequest);
        if (null != response) {
            taskId = response.getTaskId();
            jobNumbers.add(response.getJobNumber());
        }

        Map<String, Object> params = new HashMap<>();
        params.put("taskId", taskId);
        // The link trees are built from the job numbers collected above, which is one number when
        // create returned a response and none otherwise.
        params.put("trees", JobServiceHelper.get().buildLinkTrees(jobNumbers));
        params.put("func_env", new HashMap<>(16));
        response = invokeBizService("submit", params);


        // A submit response whose code is not 200 aborts with the service's own message.
        if (null != response && response.getCode() != 200) {
            throw new KDBizException(response.getMessage());
        }

        return getResponseData(response, fieldMap);
    }

    /**
     * 维度名称 map
     */
    private Map<String, FieldInfo> getFieldMap() {
        List<FieldInfo> fieldList = QuotaHelper.get().getDimsFieldInfo(olapDetail, QuotaHelper.get().isMultiAndNotExtModel(olapDetail));
        // Fields are keyed by number; when two FieldInfo share a number the first one is kept.
        Map<String, FieldInfo> fieldMap = fieldList.stream().collect(Collectors.toMap(f -> f.getNumber(), f -> f, (k1, k2) -> k1));
        return fieldMap;
    }

    /**
     * 获取group by 字段
     *
     * @return EPDMGroup
     */
    private EPDMGroup getGroup() {
        // Group fields are the dim numbers in order, joined by commas; for example dims year and
        // entity give "year,entity".
        String fields = String.join(",", olapDetail.getDims().stream()
                .map(e -> e.getDimNumber()).collect(Collectors.toList()));
        String key = "getGroup_" + fields + "_" + olapDetail.getGmethod() + "_" + olapDetail.getExpression();
        // Cached per thread under a key of fields, method and expression, so the several calls
        // made while building one job return the same EPDMGroup.
        return ThreadCache.get(key, ()->{
            EPDMGroup group = new EPDMGroup();
            group.setFields(fields);
            group.setAction(olapDetail.getGmethod());
            group.setParam(olapDetail.getExpression());
            return group;
        });
    }

    /**
     * Names the aggregated column and is lowercased so it matches the lowercased keys produced in
     * getResponseData.
     */
    private String getGroupResultKey() {
        return new EPDMDataRequest().validityContent(olapDetail.getGmethod() + "_" +
                olapDetail.getExpression()).toLowerCase(Locale.ROOT);
    }


    /**
     * 获取维度的类型
     *
     * @param mdType 维度类型
     */
    private DataType getDataType(String mdType) {
        // Measure dimensions are read as BigDecimal; every other dimension type is read as a
        // string.
        return MDDimTypeEnum.MEASURE.getType().equals(mdType) ? DataType.BigDecimalType : DataType.StringType;
    }

    /**
     * 表达式中第一个维度的数据类型
     *
     * @return kd.bos.algo.DataType
     */
    private DataType getReduceInputType(Map<String, FieldInfo> fieldMap) {
        // The expression must name at least one field in fieldMap, since the type follows the
        // first word found; for example "qty*price" takes the type of qty.
        DataType dataType = getDataType(fieldMap.get(extractWords(olapDetail.getExpression()).get(0)).getMdDimType());
        return dataType;
    }

    /**
     * 查询条件
     *
     * @return kd.epm.epbs.business.relation.model.RdQueryComInfo
     */
    private RdQueryComInfo getQueryComInfo() {
        RdQueryComInfo queryComInfo = new RdQueryComInfo(olapDetail.getModelId(), olapDetail.getBizModelId());
        List<String> selects = new ArrayList<>(16);
        if (CollectionUtils.isNotEmpty(olapDetail.getDims())) {
            // Selects are the group dims first, then the distinct expression words; a field used
            // both as a dim and in the expression is listed twice.
            selects.addAll(olapDetail.getDims().stream().map(e -> e.getDimNumber()).collect(Collectors.toList()));
        }
        selects.addAll(extractWords(olapDetail.getExpression()).stream().distinct().collect(Collectors.toList()));
        queryComInfo.setSelects(selects);
        // Each filter dim limits its dimension to its include member numbers.
        for (OlapDetailDim dim : olapDetail.getFilterDims()) {
            queryComInfo.addFilter(dim.getDimNumber(), dim.getIncMemNums().toArray());
        }
        return queryComInfo;
    }

    private List<String> getSelectFields(boolean onlyGroupByField) {
        EPDMGroup group = getGroup();
        // Group fields are split back from the cached group; unless onlyGroupByField is set, the
        // expression words are appended, repeats included, and deduplicated by the caller.
        List<String> fields = Lists.newArrayList(group.getFields().split(","));
        if (!onlyGroupByField) {
            fields.addAll(extractWords(group.getParam()));
        }
        return fields;
    }

    /**
     * 输入源
     *
     * @return kd.epm.epbs.business.dataengine.schedule.entity.MDDInputSourceEntity
     */
    private MDDInputSourceEntity getInputSource() {
        MDDInputSourceEntity sourceEntity = new MDDInputSourceEntity();

        Map<String, Object> param = new HashMap<>(4);
        // Only filter dims with non-empty exclude sets are passed on; for a repeated dim number
        // the first set wins.
        Map<String, Set<String>> excludeMembers = olapDetail.getFilterDims().stream().filter(e -> CollectionUtils.isNotEmpty(e.getExcMemNums()))
                .collect(Collectors.toMap(e -> e.getDimNumber(), e -> e.getExcMemNums(), (k1, k2) -> k1));

        // The query, paging values and exclusions travel as a byte-serialized MDDRequest inside
        // the source params.
        param.put("mddRequest", ObjectSerialUtil
                .toByteSerialized(new MDDRequest(getQueryComInfo(), olapDetail.getPage(),
                        olapDetail.getPageSize(), excludeMembers)));

        sourceEntity.setParams(Collections.singletonMap("params", param));

        return sourceEntity;
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> getResponseData(EPDMComputeResponse response, Map<String, FieldInfo> fieldMap) {
        List<Map<String, Object>> resultList = new ArrayList<>(10);

        Object dataObject = response.getData();
        // Any data that is not a list yields an empty result instead of an error.
        if (!(dataObject instanceof List)) {
            return resultList;
        }
        NumericHelper numericHelper = NumericHelper.get(olapDetail.getNumericFormat());
        // The aggregated column's key is compared with each lowercased row key to decide which
        // value to format.
        String reduceFieldKey = getParamEntityReduce(fieldMap).getField();

        List<Map<String, Object>> dataList = (List<Map<String, Object>>) dataObject;
        for (Map<String, Object> map : dataList) {
            Map<String, Object> resultMap = new HashMap<>(map.size());
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                String aliasName = getOutputFieldAliasName(entry.getKey(), fieldMap);
                // Only the aggregated column goes through the NumericHelper built from the
                // detail's numeric format; dimension values are copied unchanged.
                Object value = Objects.equals(reduceFieldKey, aliasName) ? numericHelper.dealUnit(entry.getValue()) : entry.getValue();
                resultMap.put(aliasName, value);
            }
            resultList.add(resultMap);
        }
        return resultList;
    }

    private String getOutputFieldAliasName(String fieldName, Map<String, FieldInfo> fieldMap) {
        // Keys are lowercased; fieldMap does not affect the alias.
        return fieldName.toLowerCase(Locale.ROOT);
    }

    /**
     * 获取 config
     *
     * @return kd.epm.epbs.business.dataengine.schedule.bean.JobConfig
     */
    private JobConfig getConfig() {
        JobConfig config = new JobConfig();
        // Each job gets a freshly generated id as its title.
        config.setTitle(ID.genStringId());
        return config;
    }

    private Map<String, Object> getInput(Map<String, FieldInfo> fieldMap) {
        Map<String, Object> input = new HashMap<>(16);
        input.put("rowMeta", getInputRowMetaList(fieldMap));
        input.put("sources", Lists.newArrayList(getInputSource()));
        return input;
    }

    private List<RowMetaEntity> getInputRowMetaList(Map<String, FieldInfo> fieldMap) {
        return getInputRowMetaList(fieldMap, false);
    }

    private List<RowMetaEntity> getInputRowMetaList(Map<String, FieldInfo> fieldMap, boolean onlyGroupByField) {
        List<RowMetaEntity> rowMetaEntityList = new ArrayList<>(10);

        // existField drops repeats while keeping first-seen order; for example group fields a,b
        // and expression words b,c,b yield a,b,c.
        Set<String> existField = new HashSet<>(fieldMap.size());
        for (String field : getSelectFields(onlyGroupByField)) {
            if (!existField.add(field)) {
                continue;
            }
            // Every selected field must be in fieldMap, otherwise the lookup returns null and
            // reading its dimension type fails.
            DataType type = getDataType(fieldMap.get(field).getMdDimType());
            RowMetaEntity entity = new RowMetaEntity();
            entity.setName(field);
            entity.setAlias(field);
            entity.setType(type);
            rowMetaEntityList.add(entity);
        }
        return rowMetaEntityList;
    }

    /**
     * 获取 MAP  转换
     *
     * @return kd.epm.epbs.business.dataengine.schedule.entity.TransferEntity
     */
    private TransferEntity getTransfersMap(Map<String, FieldInfo> fieldMap) {
        String number = ID.genStringId();
        TransferEntity transferEntity = new TransferEntity();
        transferEntity.setType(TransferTypeEnum.MAP);
        transferEntity.setNumber(number);
        transferEntity.setLongnumber(number);
        // The COLASMD map computes one new column from the expression; its row meta is the full
        // input fields plus that column typed BigDecimal.
        transferEntity.setFunc(MapFuncTypeEnum.COLASMD.name());

        List<RowMetaEntity> rowMetas = getInputRowMetaList(fieldMap);
        FuncParamEntity reduce = getParamEntityReduce(fieldMap);
        rowMetas.add(new RowMetaEntity(reduce.getField(), reduce.getField(), DataType.BigDecimalType));

        Map<String, Object> express = new HashMap<>();

        transferEntity.setExpress(express);
        transferEntity.setRowMeta(rowMetas.toArray(new RowMetaEntity[0]));

        String expression = olapDetail.getExpression();
        List<String> words = extractWords(expression);
        List<FuncParamEntity> paramEntityList = new ArrayList<>(words.size());
        for (String word : words) {
            // Each field occurrence becomes a "?" placeholder with a matching positional ROWX
            // parameter, in order; for example "qty*price+qty" becomes "?*?+?" with params qty,
            // price, qty.
            expression = expression.replaceFirst("\\b" + Pattern.quote(word) + "\\b", "?");
            paramEntityList.add(new FuncParamEntity(getDataType(fieldMap.get(word)
                    .getMdDimType()), word, FuncParamRefEnum.ROWX.name()));
        }

        // For COUNT the expression is ignored and every row contributes the constant 1 as a long.
        if (DataQueryGroupActionEnum.COUNT.name().equalsIgnoreCase(getGroup().getAction())) {
            expression = "?";
            paramEntityList = Lists.newArrayList(new FuncParamEntity(DataType.LongType, 1, FuncParamRefEnum.CONST.name()));
        } else {
            StringBuilder ex = new StringBuilder(); // 表达式加 0 转为数值
            // For example "?*?" becomes "(?*?)+0".
            expression = ex.append("(").append(expression).append(")+0").toString();
        }

        express.put("express", expression);
        express.put("name", reduce.getField());
        express.put("alias", reduce.getField());
        express.put("params", paramEntityList);

        return transferEntity;
    }

    /**
     * 获取reduce 转换
     *
     * @return kd.epm.epbs.business.dataengine.schedule.entity.TransferEntity
     */
    private TransferEntity getTransfersReduce(Map<String, FieldInfo> fieldMap, String parent) {
        String number = ID.genStringId();
        TransferEntity transferEntity = new TransferEntity();
        transferEntity.setType(TransferTypeEnum.REDUCE);
        transferEntity.setNumber(number);
        transferEntity.setLongnumber(number);

        transferEntity.setParent(parent);
        // The reduce function comes from the group action through getReduceFuncType.
        transferEntity.setFunc(getReduceFuncType(getGroup().getAction()).name());
        Map<String, Object> express = new HashMap<>();
        transferEntity.setExpress(express);

        // Reduce rows carry only the group-by fields plus the aggregated column, typed by the
        // first expression word rather than BigDecimal.
        List<RowMetaEntity> rowMetaEntityList = getInputRowMetaList(fieldMap, true);
        FuncParamEntity reduce = getParamEntityReduce(fieldMap);
        rowMetaEntityList.add(new RowMetaEntity(reduce.getField(), reduce.getField(), getReduceInputType(fieldMap)));

        transferEntity.setRowMeta(rowMetaEntityList.toArray(new RowMetaEntity[0]));
        // The grouping keys are the same dim numbers used in the group fields, as an array.
        express.put("groupby", getGroup().getFields().split(","));
        express.put("params", Lists.newArrayList(getParamEntityReduce(fieldMap)));
        return transferEntity;
    }


    /**
     * Matches the action case-insensitively: SUM maps to SYSSUM, while MAX, MIN and COUNT map to
     * their namesakes.
     */
    public ReduceFuncTypeEnum getReduceFuncType(String action) {
        if (DataQueryGroupActionEnum.SUM.name().equalsIgnoreCase(action)) {
            return ReduceFuncTypeEnum.SYSSUM;
        }
        if (DataQueryGroupActionEnum.MAX.name().equalsIgnoreCase(action)) {
            return ReduceFuncTypeEnum.MAX;
        }
        if (DataQueryGroupActionEnum.MIN.name().equalsIgnoreCase(action)) {
            return ReduceFuncTypeEnum.MIN;
        }
        if (DataQueryGroupActionEnum.COUNT.name().equalsIgnoreCase(action)) {
            return ReduceFuncTypeEnum.COUNT;
        }

        // Any other action, including null, raises a localized business error that includes the
        // action text.
        throw new KDBizException(
                String.format(ResManager.loadKDString("暂不支持字符串的操作类型：%s。",
                        "QueryDesignerJobHelper_1", "epm-epml-business"), action));
    }

    private FuncParamEntity getParamEntityReduce(Map<String, FieldInfo> fieldMap) {
        // Refers by ROWX to the aggregated column named by getGroupResultKey; the MAP, REDUCE and
        // output steps and the result formatting all use this descriptor.
        return new FuncParamEntity(getReduceInputType(fieldMap), getGroupResultKey(), FuncParamRefEnum.ROWX.name());
    }

    /**
     * The output dataset hangs off the reduce transfer and declares the same columns as the reduce
     * step: group fields plus the aggregated column.
     */
    private OutputEntity getOutputs(Map<String, FieldInfo> fieldMap, String number) {
        OutputEntity outputEntity = new OutputEntity();
        outputEntity.setNumber(ID.genStringId());
        outputEntity.setParent(number);
        outputEntity.setType(OutputTypeEnum.DATASET);
        List<RowMetaEntity> rowMetaEntityList = getInputRowMetaList(fieldMap, true);
        FuncParamEntity reduce = getParamEntityReduce(fieldMap);
        rowMetaEntityList.add(new RowMetaEntity(reduce.getField(), reduce.getField(), getReduceInputType(fieldMap)));
        outputEntity.setRowMeta(rowMetaEntityList.toArray(new RowMetaEntity[0]));
        return outputEntity;
    }

    private EPDMComputeResponse invokeBizService(String methodName, Object request) {
        Map param;
        if (request instanceof EPDMComputeRequest) {
            // A request bean is turned into a plain Map by a JSON round trip; any other request
            // must already be a Map, because it is cast directly.
            param = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(request), Map.class);
        } else {
            param = (Map) request;
        }
        Map<String, Object> responseMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService("epm", "epdm",
                "ComputeService", methodName, new Object[]{param});
        // The service map must hold code as Integer and taskId as Long, since those entries are
        // cast directly.
        EPDMComputeResponse response = new EPDMComputeResponse((Integer) responseMap.get("code"), (String) responseMap.get("message"));
        response.setJobNumber((String) responseMap.get("jobNumber"));
        response.setTaskId((Long) responseMap.get("taskId"));
        response.setData(responseMap.get("data"));
        return response;
    }


    private List<String> extractWords(String expression) {
        // Cached per thread by expression text alone, so the field map used for the first
        // extraction of an expression serves later calls with the same text.
        return ThreadCache.get("extractWords_" + expression, () -> {
            // 初始化维度名
            Map<String, FieldInfo> fieldMap = getFieldMap();

            // 构建正则表达式，匹配所有给定的维度名，确保它们不是其他单词的一部分
            String regex = "\\b(" + String.join("|", fieldMap.keySet()) + ")\\b";

            List<String> words = new ArrayList<>();
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(expression);

            // 查找表达式中的所有维度名
            while (matcher.find()) {
                // Matches are collected in order with duplicates kept; for example fields qty and
                // price over "qty*price+qty" give qty, price, qty.
                words.add(matcher.group());
            }
            return words;
        });
    }


}
