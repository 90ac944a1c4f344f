/*
 * Turns a flow diagram of nodes and edges into one JSON job definition with three parts: an input
 * holding the data sources, a list of transfers, and one output. Table nodes become sources. A
 * multidimensional model adds a stream input, a flatmap transfer and sometimes an R2C reduce. A
 * relational table adds a DB_STREAM source whose SQL condition and positional parameters come from
 * the same filter list. Other node types are wrapped in NodeConvert* objects, and the result of
 * each one's convert() is appended. Transfers are linked by alias numbers with the suffixes
 * _FLATMAP, _FLATMAP_R2C and _DIV, and convertMultiDimNode, convertOutput and getParent must build
 * the same suffixed names.
 */
package kd.epm.epdm.business.integratedmode;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.dataentity.Tuple;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.dataengine.enums.computing.MapFuncTypeEnum;
import kd.epm.epbs.business.dataengine.enums.computing.ReduceFuncTypeEnum;
import kd.epm.epbs.business.dataengine.enums.schedule.TransferTypeEnum;
import kd.epm.epbs.business.dataengine.schedule.bean.MDDQueryJobConfig;
import kd.epm.epbs.business.dataengine.schedule.entity.MddStreamInputSourceEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.RowMetaEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.TransferEntityV2;
import kd.epm.epbs.business.integratedmode.EpbsIntegratedModelHelper;
import kd.epm.epbs.business.mservice.bean.MDDQueryParam;
import kd.epm.epbs.common.bean.epdm.IMVariableConfig;
import kd.epm.epbs.common.constant.DimConstant;
import kd.epm.epbs.common.database.QFilterUtil;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epdm.business.integratedmode.models.NodeConvertCalc;
import kd.epm.epdm.business.integratedmode.models.NodeConvertFieldSelect;
import kd.epm.epdm.business.integratedmode.models.NodeConvertFilter;
import kd.epm.epdm.business.integratedmode.models.NodeConvertFlatMap;
import kd.epm.epdm.business.integratedmode.models.NodeConvertGroup;
import kd.epm.epdm.business.integratedmode.models.NodeConvertGroupDiv;
import kd.epm.epdm.business.integratedmode.models.NodeConvertJoin;
import kd.epm.epdm.common.integratedmode.FlowEdge;
import kd.epm.epdm.common.integratedmode.FlowNodeSerialize;
import kd.epm.epdm.common.integratedmode.FlowNodeTypeEnum;
import kd.epm.epdm.common.integratedmode.GroupBySummaryTypeEnum;
import kd.epm.epdm.common.integratedmode.NodeConvertBase;
import kd.epm.epdm.common.integratedmode.SolutionFilterProps;
import kd.epm.epdm.common.integratedmode.TableField;
import kd.epm.epdm.common.integratedmode.TableNodeConfig;
import kd.epm.epdm.common.integratedmode.TypeValuePair;
import kd.epm.epdm.common.integratedmode.UiData;

public class IntegratedModeConverter {
    /**
     * Used by extractFilterParams and parseDecimal to log a failure and keep going instead of
     * throwing.
     */
    final static WatchLogger logger = EpbsLogFactory.getWatchLogInstance(IntegratedModeConverter.class);
    /**
     * Conditions whose value holds several newline-separated entries; each entry gets one "?"
     * placeholder and one parameter.
     */
    final static List<String> IN_NOT_IN = Arrays.asList("in", "not in");
    /**
     * Parameter type names for which extractFilterParams parses filter values into BigDecimal.
     */
    final static List<String> NUMBER_TYPES = Arrays.asList("IntegerType", "LongType", "BigDecimalType", "DoubleType");

    /**
     * Loads the variables configured for this flow's id, turns them into a name-to-value map and
     * delegates; a null totalPage leaves totalPage out of every source's params.
     */
    public static JSONObject convert(UiData data, Integer totalPage) {
        List<IMVariableConfig> variables = IntegratedModeHelper.getVariables(data.getId());
        Map<String, Object> variableNumberValueMap = IntegratedModeHelper.getVariableNumberValueMap(variables);
        return convert(data, variableNumberValueMap, totalPage);
    }

    /**
     * Visits the nodes in list order, so sources and transfers appear in the order of
     * data.getFlowNodes(), not in edge order.
     */
    public static JSONObject convert(UiData data, Map<String, Object> variableNumberValueMap, Integer totalPage) {
        List<FlowNodeSerialize> nodes = data.getFlowNodes();
        List<FlowEdge> edges = data.getFlowEdges();
        JSONObject result = new JSONObject();
        JSONObject input = new JSONObject();
        List<JSONObject> source = new ArrayList<>(0);
        List<NodeConvertBase> transfers = new ArrayList<>(0);
        List<JSONObject> outputs = new ArrayList<>(0);
        // Starts at the first node so that a flow with no edges still gets an output; stays null
        // only when there are no nodes.
        FlowNodeSerialize lastNode = CollectionUtils.isEmpty(nodes) ? null : nodes.get(0);
        // Every edge source and target is collected, so a node is a sink when some edge ends at it
        // and none starts from it.
        List<String> sourceIds = edges.stream().map(FlowEdge::getSource).collect(Collectors.toList());
        List<String> targetIds = edges.stream().map(FlowEdge::getTarget).collect(Collectors.toList());
        for (FlowNodeSerialize node : nodes) {
            NodeConvertBase transfer = null;
            if (node.getType() == FlowNodeTypeEnum.Table) {
                // 表节点
                TableNodeConfig tableConfig = node.getTable();
                // 表为空，不管
                if (tableConfig == null) {
                    // A table node without table config adds no source and no transfer.
                    continue;
                }
                // 为数据模型
                if (Objects.equals(node.getModelType(), ResourceTypeEnum.DataStruct.getNumber())) {
                    // 转换多维模型.
                    convertMultiDimNode(node, source, transfers, totalPage);
                } else if (Objects.equals(node.getModelType(), ResourceTypeEnum.DataTable.getNumber())) {
                    // 关系表
                    source.add(convertDbNode(node, variableNumberValueMap, totalPage));
                    transfer = new NodeConvertFlatMap(node, nodes, edges);
                }
            } else if (node.getType() == FlowNodeTypeEnum.Filter) {
                // 过滤
                transfer = new NodeConvertFilter(node, nodes, edges, variableNumberValueMap);
            } else if (node.getType() == FlowNodeTypeEnum.Join) {
                // join
                transfer = new NodeConvertJoin(node, nodes, edges);
            } else if (node.getType() == FlowNodeTypeEnum.FieldSelect) {
                // 选字段
                transfer = new NodeConvertFieldSelect(node, nodes, edges);
            } else if (node.getType() == FlowNodeTypeEnum.Group) {
                // 汇总
                if (groupContainsDiv(node)) {
                    // A group with an Average summary emits two transfers for the same node: the
                    // plain group first, then the NodeConvertGroupDiv one. Downstream nodes and
                    // the output read from alias + "_DIV".
                    transfers.add(new NodeConvertGroup(node, nodes, edges).convert());
                    transfer = new NodeConvertGroupDiv(node, nodes, edges);
                } else {
                    transfer = new NodeConvertGroup(node, nodes, edges);
                }
            } else if (node.getType() == FlowNodeTypeEnum.Calc) {
                // 计算
                transfer = new NodeConvertCalc(node, nodes, edges);
            }
            // When several nodes are sinks, the one latest in the node list wins. With no edges at
            // all, no node qualifies and the first node stays.
            if (targetIds.contains(node.getId()) && !sourceIds.contains(node.getId())) {
                // 取最后一个节点, 即只有入度，没有出度的
                lastNode = node;
            }
            // Stays null for unknown node types and for multidimensional tables, whose transfers
            // were already added.
            if (transfer != null) {
                transfers.add(transfer.convert());
            }
        }
        // At most one output is produced, built from the chosen last node.
        if (lastNode != null) {
            outputs.add(convertOutput(lastNode, nodes, edges));
        }
        input.put("sources", source);

        result.put("input", input);
        result.put("transfers", transfers);
        result.put("outputs", outputs);
        return result;
    }

    /**
     * 构建 output
     */
    private static JSONObject convertOutput(FlowNodeSerialize node, List<FlowNodeSerialize> nodes, List<FlowEdge> edges) {
        // 如果有除法的，需要新产生一个节点输出结果.
        FlowNodeSerialize newNode = IntegratedModeHelper.divConvertTransfer(node);
        // Fields come from the node as possibly rewritten by divConvertTransfer, while the renames
        // come from the original node; only checked fields reach the row meta.
        List<TableField> fields = IntegratedModeHelper.getFields(newNode, nodes, edges);
        List<JSONObject> jsonObjects = convertRowMetaOutput(fields.stream().filter(TableField::getChecked)
                .collect(Collectors.toList()), node.getFieldRenames());
        // The output's parent must be the name of the last transfer emitted for this node, so the
        // suffixes here mirror convertMultiDimNode and convert.
        String parent = node.getAliasNumber();
        if (node.getType() == FlowNodeTypeEnum.Table) {
            // A table node's rows leave through its flatmap transfer, named alias + "_FLATMAP".
            parent = node.getAliasNumber() + "_FLATMAP";
            // 数据模型
            if (Objects.equals(node.getModelType(), ResourceTypeEnum.DataStruct.getNumber())) {
                // Any exception in the model lookup, for example when memo is missing and the ids
                // fall back to 0, is ignored, and parent stays at the _FLATMAP name.
                try {
                    Map<String, Object> memo = node.getMemo();
                    long modelId = memo == null ? 0 : IDUtils.toLong(memo.getOrDefault("modelId", "0").toString());
                    long bizModelId = memo == null ? 0 : IDUtils.toLong(memo.getOrDefault("bizModelId", "0").toString());
                    BizModelBean bizModel = EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId);
                    if (bizModel.isExtMultiModel()) {
                        // 扩展多维有r2c节点
                        parent = node.getAliasNumber() + "_FLATMAP_R2C";
                    }
                } catch (Exception ignore) {
                }
            }
        } else if (node.getType() == FlowNodeTypeEnum.Group) {
            // 汇总
            if (groupContainsDiv(node)) {
                parent = node.getAliasNumber() + "_DIV";
            }
        }
        JSONObject output = new JSONObject();
        // The output is named after the last node's alias plus "_output" and typed as a DATASET.
        output.put("number", node.getAliasNumber() + "_output");
        output.put("parent", parent);
        output.put("type", "DATASET");
        output.put("rowMeta", jsonObjects);
        output.put("params", new JSONObject());
        return output;
    }

    /**
     * Adds a stream input source for the model to source, then adds the MDD_STREAM flatmap and,
     * for extended models that are not mddx, an R2C reduce that groups by every dimension.
     */
    private static void convertMultiDimNode(FlowNodeSerialize node, List<JSONObject> source, List<NodeConvertBase> transfer, Integer totalPage) {
        MDDQueryJobConfig mdd = new MDDQueryJobConfig();
        TableNodeConfig tableConfig = node.getTable();
        Map<String, Object> memo = node.getMemo();
        // The memo ids may be stored as text or numbers, so they pass through toString and
        // IDUtils.toLong; a missing key becomes "0".
        long modelId = memo == null ? 0 : IDUtils.toLong(memo.getOrDefault("modelId", "0").toString());
        long bizModelId = memo == null ? 0 : IDUtils.toLong(memo.getOrDefault("bizModelId", "0").toString());
        BizModelBean bizModel = EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId);
        // 获取所有的模型字段，维度key:名称,value:类型, 度量key：名称, value:是否是数字，即 结果是否是BigDecimal
        Map<String, String> allDims = new HashMap<>(8);
        // Each measure is paired with isDecimal, which later picks BigDecimalType or StringType
        // for its column.
        List<Tuple<String, Boolean>> allMeasures = new ArrayList<>(8);
        Map<String, IBizModelDim> bizModelDimMap = bizModel.getBizModelDimMap();
        for (Map.Entry<String, IBizModelDim> entry : bizModelDimMap.entrySet()) {
            // The cast assumes every entry of the dim map is a BizModelFieldBean; any other
            // implementation throws ClassCastException.
            BizModelFieldBean fieldBean = (BizModelFieldBean) entry.getValue();
            if (fieldBean.isMetric()) {
                // 度量
                allMeasures.add(new Tuple<>(entry.getKey(), fieldBean.isDecimal()));
            } else {
                allDims.put(entry.getKey(), fieldBean.getDataType().getDbFieldDateTypeEnum().getNumber());
            }
        }
        Map<String, List<String>> filters = convertFilters(tableConfig.getFilters());
        MDDQueryParam config = new MDDQueryParam();
        // The query's dims are copied here, before "Metric" can be added below, so the query
        // itself never asks for Metric.
        config.setDims(new HashSet<>(allDims.keySet()));
        config.setMeasures(allMeasures.stream().map(x -> x.item1).collect(Collectors.toList()));
        config.setGroup(new ArrayList<>(0));
        config.setFilters(filters);
        config.setMeasureFilter(new HashMap<>(0));
        // Rows are streamed in batches of 1000.
        config.setBatchSize(1000);

        Map<String, Object> params = new HashMap<>(8);
        params.put("modelId", modelId);
        params.put("bizModelId", bizModelId);
        params.put("cubeCatalog", bizModel.getCube());
        if (totalPage != null) {
            params.put("totalPage", totalPage);
        }
        MddStreamInputSourceEntity inputEntity = mdd.buildInputSource(params);
        inputEntity.setNumber(node.getAliasNumber());
        //放到参数里面
        params.put("cfg", config);

        // Extended, non-mddx models expose a Metric column in the flatmap rows; it is added only
        // when no dimension already matches "Metric".
        if (bizModel.isExtMultiModel() && !bizModel.isMddx() && !QFilterUtil.contains(allDims.keySet(), "Metric")) {
            //扩展多维且非旧版mddx
            allDims.put("Metric", DataType.StringType.getName());
        }

        // The input entity is turned into a plain JSONObject by a JSON round trip.
        source.add(JSONUtils.parse(JSONUtils.toString(inputEntity), JSONObject.class));

        //转换
        List<Tuple<String, Boolean>> metric = Collections.singletonList(new Tuple<>(DimConstant.MEASURE_KEY, Boolean.FALSE));
        if (bizModel.isMddx()) {
            metric = allMeasures;
        }
        RowMetaEntity[] streamRowMetas = olapFieldsToRowMeta(allDims, metric);
        for (RowMetaEntity rowMetaEntity : streamRowMetas) {
            // Aliases are built as nodeAlias_fieldName, the same alias_number pattern that
            // convertRowMeta uses for fields.
            rowMetaEntity.setAlias(node.getAliasNumber() + "_" + rowMetaEntity.getName());
        }

        // The flatmap's parent is the input entity's number, which is the node alias.
        TransferEntityV2 mddStreamFlatmap = mdd.buildTransfer(TransferTypeEnum.FLATMAP, MapFuncTypeEnum.MDD_STREAM.name(), null,
                inputEntity.getNumber(), streamRowMetas);

        mddStreamFlatmap.setExpress(new HashMap<>(1));
        mddStreamFlatmap.setNumber(node.getAliasNumber() + "_FLATMAP");
        transfer.add(NodeConvertBase.fromParent(mddStreamFlatmap.getType(), mddStreamFlatmap.getNumber(), mddStreamFlatmap.getLongnumber(),
                mddStreamFlatmap.getFunc(), mddStreamFlatmap.getParent(), mddStreamFlatmap.getRowMeta(), mddStreamFlatmap.getExpress()));
        // R2C folds the single measure column back into one column per measure, grouping by every
        // dimension except Metric. For example, dims {Entity, Account, Metric} and measures amount
        // (decimal) and note (not decimal) give a flatmap with Entity, Account, Metric and the
        // measure key column, then an R2C grouped by Entity and Account that outputs Entity,
        // Account, amount as BigDecimal and note as String.
        if (bizModel.isExtMultiModel() && !bizModel.isMddx()) {
            //扩展多维需要添加reduceBy按照R2C
            allDims.remove("Metric");
            String[] groupByR2C = allDims.keySet().toArray(new String[0]);
            RowMetaEntity[] rowMetas = olapFieldsToRowMeta(allDims, allMeasures);
            for (RowMetaEntity rowMetaEntity : rowMetas) {
                rowMetaEntity.setAlias(node.getAliasNumber() + "_" + rowMetaEntity.getName());
            }
            TransferEntityV2 mddR2C = mdd.buildTransfer(TransferTypeEnum.REDUCE, ReduceFuncTypeEnum.R2C.name(), null,
                    mddStreamFlatmap.getNumber(), rowMetas);

            Map<String, Object> r2cExpress = new HashMap<>(4);
            r2cExpress.put("groupby", groupByR2C);
            mddR2C.setExpress(r2cExpress);
            mddR2C.setNumber(node.getAliasNumber() + "_FLATMAP_R2C");
            transfer.add(NodeConvertBase.fromParent(mddR2C.getType(), mddR2C.getNumber(), mddR2C.getLongnumber(),
                    mddR2C.getFunc(), mddR2C.getParent(), mddR2C.getRowMeta(), mddR2C.getExpress()));
        }
    }


    /**
     * Builds an array sized dims plus metrics: dimensions come first in map iteration order, then
     * metrics continue from index dims.length.
     */
    public static RowMetaEntity[] olapFieldsToRowMeta(Map<String, String> dim2DataType, List<Tuple<String, Boolean>> metrics) {
        int size = dim2DataType.size() + metrics.size();
        RowMetaEntity[] fields = new RowMetaEntity[size];
        String[] dims = dim2DataType.keySet().toArray(new String[0]);
        int i;
        // An empty dimension name leaves a null slot at its index. The trimmed name becomes the
        // column, but the type is read with the untrimmed key.
        for (i = 0; i < dims.length; i++) {
            if (!StringUtils.isEmpty(dims[i])) {
                String pro = dims[i].trim();
                DataType dataType = IntegratedModeHelper.convertStringToDataType(dim2DataType.get(dims[i]));
                fields[i] = new RowMetaEntity(pro, dataType);
            }
        }
        for (Tuple<String, Boolean> metric : metrics) {
            // A blank metric name is skipped without advancing i, so the array ends with a null
            // slot. For example, dims {a} and metrics [("", true), ("m", true)] give [a, m, null].
            if (StringUtils.isEmpty(metric.item1)) {
                continue;
            }
            String pro = metric.item1.trim();
            // item2 is the isDecimal flag: true gives BigDecimalType, false gives StringType.
            if (!metric.item2) {
                // 度量  转换为string类型
                fields[i++] = new RowMetaEntity(pro, DataType.StringType);
            } else {
                fields[i++] = new RowMetaEntity(pro, DataType.BigDecimalType);
            }
        }
        return fields;
    }

    private static JSONObject convertDbNode(FlowNodeSerialize node, Map<String, Object> variableValueMap, Integer totalPage) {
        TableNodeConfig tableConfig = node.getTable();
        // The selected columns are the checked table fields joined with commas, for example
        // "id,name,amt".
        String selects = tableConfig.getTableFields().stream().filter(TableField::getChecked).map(TableField::getNumber).collect(Collectors.joining(","));
        // The condition and the parameter list are built from the same filter list, so the
        // placeholder order and the parameter order must keep matching.
        String condition = convertFiltersToSql(tableConfig.getFilters(), variableValueMap);
        List<TypeValuePair> p = extractFilterParams(tableConfig.getFilters(), variableValueMap);
        JSONObject item = new JSONObject();
        item.put("number", node.getAliasNumber());
        item.put("type", "DB_STREAM");
        JSONObject params = new JSONObject();
        params.put("algoKey", node.getNumber());
        params.put("route", "epm.dw");
        if (kd.epm.epbs.common.util.StringUtils.isNotEmpty(node.getNumber())) {
            // The table name is the node number up to the first "@", so "t_sales@x" gives
            // "t_sales"; algoKey keeps the full number.
            params.put("table", node.getNumber().split("@", 2)[0]);
        }
        params.put("selects", selects);
        params.put("batchSize", 1000);
        params.put("condition", condition);
        params.put("params", p);
        if (totalPage != null) {
            params.put("totalPage", totalPage);
        }
        item.put("params", params);
        return item;
    }

    /**
     * 多维模型的过滤是独立的，不需要处理左右括号，只需要判断in 或者=单处理即可
     *
     * @param filters 过滤条件
     * @return 多维框架的过滤条件
     */
    private static Map<String, List<String>> convertFilters(List<SolutionFilterProps> filters) {
        // Returns an empty map for null or empty filters; otherwise it maps each field to the
        // filter values gathered for it.
        Map<String, List<String>> result = new HashMap<>(0);
        if (filters == null || filters.isEmpty()) {
            return result;
        }
        // 按字段分组过滤值
        Map<String, List<String>> dimFilters = new HashMap<>();
        for (SolutionFilterProps filter : filters) {
            // Null checks are dropped, so those filters put nothing in the map.
            if (Arrays.asList("is null", "is not null").contains(filter.getCondition())) {
                // 多维模型过滤条件不支持 is null 和is not null 的过滤
                continue;
            }
            // Values are split on newlines and appended per field across filters. Only the field
            // and the values are kept, not the condition, braces or logic. For example, Entity
            // "A\nB" and Entity "C" give Entity=[A, B, C].
            dimFilters.computeIfAbsent(filter.getFieldNumber(),
                    k -> new ArrayList<>(0)).addAll(Arrays.asList(filter.getValue().toString().split("\\n")));
        }
        for (Map.Entry<String, List<String>> entry : dimFilters.entrySet()) {
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }

    /**
     * Builds a SQL fragment with "?" placeholders. For each filter it writes an optional left
     * brace, the predicate, an optional right brace, then the logic word unless the filter is
     * last. Returns "" for null or empty filters.
     */
    public static String convertFiltersToSql(List<SolutionFilterProps> filters, Map<String, Object> variableValueMap) {
        if (filters != null && !filters.isEmpty()) {
            StringBuilder sql = new StringBuilder();
            String currentBraces = "";
            // For example, {left "(", a in "1\n2", logic "and"} followed by {b like "x", right
            // ")"} gives "( a in(?,?) and b like ? )".
            for (SolutionFilterProps filter : filters) {
                if (filter.getBracesLeft() != null && !filter.getBracesLeft().isEmpty()) {
                    currentBraces = filter.getBracesLeft();
                    sql.append(" ").append(currentBraces);
                }

                if (IN_NOT_IN.contains(filter.getCondition())) {
                    // in, not in
                    String value = Objects.isNull(filter.getValue()) ? "" : filter.getValue().toString();
                    // An empty or null value still splits into one empty entry, so the fragment
                    // becomes "in(?)" and extractFilterParams supplies one parameter for it.
                    String[] split = value.split("\\n");
                    String param = Arrays.stream(split).map(s -> "?").collect(Collectors.joining(","));
                    sql.append(" ").append(filter.getFieldNumber()).append(" ").append(filter.getCondition())
                            .append("(").append(param).append(")");
                } else if ("variable".equals(filter.getCondition())) {
                    // 变量
                    if (!Arrays.asList("v_year", "v_period").contains(filter.getValue() + "")) {
                        // 维度类型变量
                        if (variableValueMap.containsKey(filter.getValue() + "") && variableValueMap.get(filter.getValue() + "") instanceof List) {
                            List<String> dimensionVariables = (List<String>) variableValueMap.get(filter.getValue() + "");
                            String param = dimensionVariables.stream().map(s -> "?").collect(Collectors.joining(","));
                            sql.append(" ").append(filter.getFieldNumber()).append(" ").append("in")
                                    .append("(").append(param).append(")");
                        } else if (variableValueMap.get(filter.getValue() + "") instanceof String) {
                            sql.append(" ").append(filter.getFieldNumber()).append(" =").append(" ?");
                        }
                    } else {
                        sql.append(" ").append(filter.getFieldNumber()).append(" =").append(" ?");
                    }
                } else if (Arrays.asList("is null", "is not null").contains(filter.getCondition())) {
                    sql.append(" ").append(filter.getFieldNumber()).append(" ").append(filter.getCondition());
                } else if (Arrays.asList("starts with", "ends with").contains(filter.getCondition())) {
                    // starts with, ends with
                    sql.append(" ").append(filter.getFieldNumber()).append(" like ?");
                } else {
                    // Covers comparison operators and also like and not like, each written as
                    // "field op ?".
                    sql.append(" ").append(filter.getFieldNumber()).append(" ").append(filter.getCondition()).append(" ?");
                }

                if (filter.getBracesRight() != null && !filter.getBracesRight().isEmpty()) {
                    sql.append(" ").append(filter.getBracesRight());
                    currentBraces = "";
                }

                // The last filter is found with indexOf, which uses equals, so the logic word is
                // skipped only for the first filter equal to the last one.
                if (filter.getLogic() != null && filters.indexOf(filter) != filters.size() - 1) {
                    sql.append(" ").append(filter.getLogic());
                }
            }
            return sql.toString().trim();
        }
        return "";
    }

    /**
     * 提取出参数
     *
     * @param filters          节点的过滤
     * @param variableValueMap 环境变量值
     * @return 参数
     */
    public static List<TypeValuePair> extractFilterParams(List<SolutionFilterProps> filters, Map<String, Object> variableValueMap) {
        // Yields parameters in the same order as the placeholders that convertFiltersToSql writes,
        // one per "?", and skips null checks, which have none.
        if (filters == null || filters.isEmpty()) {
            return new ArrayList<>(0);
        }
        List<TypeValuePair> result = new ArrayList<>(0);
        for (SolutionFilterProps filter : filters) {
            if (Arrays.asList("is null", "is not null").contains(filter.getCondition())) {
                // is null 和 is not null 不需要参数
                continue;
            }
            // The type string decides both the parameter's declared type and whether values are
            // parsed as numbers.
            String type = EpbsIntegratedModelHelper.getParamTypeString(filter.getDataType());
            Object obj = filter.getValue();
            try {
                // One parameter per newline entry. Numeric types go through parseDecimal, so
                // "5\nx" gives 5 and 0, and the failure is logged.
                if (IN_NOT_IN.contains(filter.getCondition())) {
                    // in, not in
                    String value = Objects.isNull(filter.getValue()) ? "" : filter.getValue().toString();
                    String[] split = value.split("\\n");
                    for (String s : split) {
                        Object r = s;
                        if (NUMBER_TYPES.contains(type)) {
                            // 数字类型需要做转换.
                            r = parseDecimal(s);
                        }
                        result.add(new TypeValuePair(type, r));
                    }
                } else if ("variable".equals(filter.getCondition())) {
                    // 变量
                    if (variableValueMap.containsKey(filter.getValue() + "")) {
                        if (variableValueMap.get(filter.getValue() + "") instanceof List) {
                            // 维度类型变量
                            List<String> dimensionVariables = (List<String>) variableValueMap.get(filter.getValue() + "");
                            // 多个值转换为in 占位, 每个值一个参数
                            for (String s : dimensionVariables) {
                                TypeValuePair pair = new TypeValuePair(type, s);
                                result.add(pair);
                            }
                        } else if (variableValueMap.get(filter.getValue() + "") instanceof String) {
                            // 数字和字符串 统一按照字符串使用数字包装器用 或者?占位
                            TypeValuePair pair = new TypeValuePair(type, variableValueMap.get(filter.getValue() + "") + "");
                            result.add(pair);
                        }
                    }
                } else if (Arrays.asList("like", "not like").contains(filter.getCondition())) {
                    // like
                    TypeValuePair pair = new TypeValuePair(type, "%" + obj + "%");
                    result.add(pair);
                } else if ("ends with".equals(filter.getCondition())) {
                    //end
                    TypeValuePair pair = new TypeValuePair(type, "%" + obj);
                    result.add(pair);
                } else if ("starts with".equals(filter.getCondition())) {
                    //start
                    TypeValuePair pair = new TypeValuePair(type, obj + "%");
                    result.add(pair);
                } else {
                    // Plain comparisons bind the raw value, parsed to BigDecimal for numeric
                    // types.
                    Object r = obj;
                    if (NUMBER_TYPES.contains(type)) {
                        // 数字类型需要做转换.
                        r = parseDecimal(obj);
                    }
                    TypeValuePair pair = new TypeValuePair(type, r);
                    result.add(pair);
                }
            } catch (Exception e) {
                // A failure is logged and this filter's parameters are skipped, and any added
                // before the failure stay in the list.
                logger.error(e);
            }

        }
        return result;
    }

    /**
     * Checks the same four type names as NUMBER_TYPES.
     */
    public static Boolean isNumber(String paramType) {
        return Arrays.asList("IntegerType", "LongType", "BigDecimalType", "DoubleType").contains(paramType);
    }


    /**
     * Follows the first edge that ends at node and returns a copy of its source node, renamed to
     * the transfer that actually carries that source's rows. With no incoming edge, or when the
     * copy parses to null, it returns node itself.
     */
    public static FlowNodeSerialize getParent(List<FlowEdge> edges, List<FlowNodeSerialize> nodes, FlowNodeSerialize node) {
        Optional<FlowEdge> first = edges.stream().filter(x -> x.getTarget().equals(node.getId())).findFirst();
        if (first.isPresent()) {
            Optional<FlowNodeSerialize> parent = nodes.stream().filter(x -> x.getId().equals(first.get().getSource())).findFirst();
            // The JSON round trip copies the node so the alias changes below do not touch the
            // shared node list. When the source id is not in nodes, node itself is copied instead.
            FlowNodeSerialize flowNodeSerialize = JSONUtils.parse(JSONUtils.toString(parent.orElse(node)), FlowNodeSerialize.class);
            if (flowNodeSerialize == null) {
                return node;
            }
            if (flowNodeSerialize.getType() == FlowNodeTypeEnum.Table) {
                // 底表的话 需要添加 flatMap 1.判断多维会有 reduce by r2c ，2.关系表，直接flat map
                flowNodeSerialize.setAliasNumber(flowNodeSerialize.getAliasNumber() + "_FLATMAP");
                // Here the extended and mddx flags come from memo's isExt and isMddx keys, not
                // from the model cache lookup used in convertOutput; _R2C is added only when isExt
                // is true and isMddx is not.
                if (flowNodeSerialize.getMemo() != null && flowNodeSerialize.getMemo().containsKey("isExt")) {
                    boolean isExt = Boolean.parseBoolean(flowNodeSerialize.getMemo().getOrDefault("isExt", "false").toString());
                    boolean notMddx = !Boolean.parseBoolean(flowNodeSerialize.getMemo().getOrDefault("isMddx", "false").toString());
                    if (isExt && notMddx) {
                        //扩展多维非旧版mddx
                        flowNodeSerialize.setAliasNumber(flowNodeSerialize.getAliasNumber() + "_R2C");
                    }
                }
            } else if (flowNodeSerialize.getType() == FlowNodeTypeEnum.Group) {
                // 先汇总产生一个节点.
                if (groupContainsDiv(flowNodeSerialize)) {
                    // A group with averages is read through its second transfer, alias + "_DIV",
                    // as emitted in convert.
                    flowNodeSerialize.setAliasNumber(flowNodeSerialize.getAliasNumber() + "_DIV");
                }
            }
            return flowNodeSerialize;
        }
        return node;
    }

    private static boolean groupContainsDiv(FlowNodeSerialize node) {
        // True when any summary field's type list contains Average; such groups are emitted as a
        // group transfer followed by a div transfer.
        return node.getGroup().getSummaryFields().stream().anyMatch(x -> x.getSummaryType().contains(GroupBySummaryTypeEnum.Average));
    }


    /**
     * 按照数据库的类型进行转换
     *
     * @param fields 字段信息
     * @return rowMeta
     */
    public static List<JSONObject> convertRowMeta(List<TableField> fields) {
        // Each field becomes name = number, alias = fromTable_number, and a type string taken from
        // its data type.
        List<JSONObject> rowMeta = new ArrayList<>(0);
        fields.forEach(x -> {
            JSONObject meta = new JSONObject();
            meta.put("name", x.getNumber());
            meta.put("alias", x.getFromTable() + "_" + x.getNumber());
            meta.put("type", EpbsIntegratedModelHelper.getParamTypeString(x.getDataType()));
            rowMeta.add(meta);
        });
        return rowMeta;
    }


    public static String getRenameMapOutputNumber(TableField tf, String defaultValue, Map<String, String> fieldRenameMap) {
        // The key is fromTable_number, so fromTable "T1" and number "amt" look up "T1_amt"; a null
        // map or a missing key returns defaultValue.
        String key = String.join("_", tf.getFromTable(), tf.getNumber());
        if (fieldRenameMap != null && fieldRenameMap.containsKey(key)) {
            return fieldRenameMap.get(key);
        }
        return defaultValue;
    }

    public static List<JSONObject> convertRowMetaOutput(List<TableField> fields, Map<String, String> fieldRenameMap) {
        List<JSONObject> rowMeta = new ArrayList<>(0);
        fields.forEach(x -> {
            JSONObject meta = new JSONObject();
            // The output name is the rename when one exists, otherwise the field's unique name;
            // the alias still refers to the source column.
            String name = getRenameMapOutputNumber(x, IntegratedModeHelper.getFieldUniqueName(x), fieldRenameMap);
            meta.put("name", name);
            meta.put("alias", x.getFromTable() + "_" + x.getNumber());
            meta.put("type", EpbsIntegratedModelHelper.getParamTypeString(x.getDataType()));
            rowMeta.add(meta);
        });
        return rowMeta;
    }


    /**
     * Uses the same sink rule as convert: the latest node with incoming but no outgoing edges,
     * otherwise the first node, or null when there are no nodes.
     */
    public static FlowNodeSerialize getLastNode(UiData data) {
        FlowNodeSerialize lastNode = CollectionUtils.isEmpty(data.getFlowNodes()) ? null : data.getFlowNodes().get(0);
        List<String> sourceIds = data.getFlowEdges().stream().map(FlowEdge::getSource).collect(Collectors.toList());
        List<String> targetIds = data.getFlowEdges().stream().map(FlowEdge::getTarget).collect(Collectors.toList());
        for (FlowNodeSerialize node : data.getFlowNodes()) {
            if (targetIds.contains(node.getId()) && !sourceIds.contains(node.getId())) {
                // 取最后一个节点, 即只有入度，没有出度的
                lastNode = node;
            }
        }
        return lastNode;
    }


    public static BigDecimal parseDecimal(Object v) {
        try {
            // Parses through toString, so "12.5" gives 12.5; an unparsable text or a null value is
            // logged and gives BigDecimal.ZERO.
            return new BigDecimal(v.toString());
        } catch (Exception e) {
            logger.error(e);
            return BigDecimal.ZERO;
        }
    }
}
