/*
 * Maps source rows onto target dimensions that can carry extended attributes, then merges
 * duplicate converted rows in the conversion table. The constructor splits the model's dimension
 * attributes into several sets: dimension-and-extension fields, metrics, mandatory dimensions, and
 * extension-only fields. The overridden hooks read from those sets. Each target map uses
 * lower-cased dimension names with a "_t" suffix as keys. Default mappings fill the gaps, and a
 * mandatory dimension left empty marks the row unmatched with a message. buildSumSql finds groups
 * of matched rows that share all dimension values, and buildUpdateSql writes each group's merged
 * metrics back.
 */
package kd.epm.epdm.business.di.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.BizTableRequest;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.business.di.ctx.DIIIntegrateContext;
import kd.epm.epdm.business.di.ctx.IRow;
import kd.epm.epdm.business.di.ctx.IValueItem;
import kd.epm.epdm.business.di.ctx.ValueItem;
import kd.epm.epdm.business.di.output.DIExIntegrateOutPut;
import kd.epm.epdm.business.di.output.DIIOutput;
import kd.epm.epdm.business.di.util.DIIntegrationUtil;
import kd.epm.epdm.business.di.util.StringUtils;

public class DIExIntegrationService extends AbstractDIIntegrateService {

    protected static WatchLogger log = EpbsLogFactory.getWatchLogInstance(true, DIExIntegrationService.class);
    // 带扩展属性的所有维度
    protected Set<String> dimAndExtendFieldSet;
    // 必输维度
    protected Set<String> mustInputSet;
    /**
     * Sorted copy of dimAndExtendFieldSet, so getAllNeedTarDim returns the dimensions in a fixed
     * alphabetical order instead of the set's iteration order.
     */
    protected List<String> dimAndExtendFieldList;

    /**
     * All sets are derived once here from the context's app, model id and business model id, using
     * fixed keys of the getDimAndExtendAttr result. dimAndExtendFieldSet must be non-null for the
     * sort to run.
     */
    public DIExIntegrationService(DIIIntegrateContext ctx) {
        super(ctx);
        this.allDimAttrMap = DIIntegrationUtil.getAllDimPair(_ctx.getApp(), (Long) _ctx.getModel().p1, (Long) _ctx.getBusModel().p1).p2;
        Map<String, Set<String>> dimAndExtendAttr = DIIntegrationUtil.getDimAndExtendAttr(allDimAttrMap);
        this.dimAndExtendFieldSet = dimAndExtendAttr.get("dimAndExtendFieldSet");
        this.metricSet = dimAndExtendAttr.get("metricSet");
        this.mustInputSet = dimAndExtendAttr.get("mustInputSet");
        this.exButNotBaseSet = dimAndExtendAttr.get("extButNotBaseSet");
        this.dimAndExtendFieldList = dimAndExtendFieldSet.stream().sorted().collect(Collectors.toList());
    }

    @Override
    protected List<Map<String, Object>> matchOtherMapping(Map<String, Object> originalMap, List<String> allDims, IRow row) {
        //先把目标维度原值进行赋值
        List<Map<String, Object>> targetMapList = fillSimpleMapping(originalMap, allDims, row);
        //再根据“默认匹配”字段，把默认值填充进去,然后填充“捕获结果”
        for (Map<String, Object> targetMap : targetMapList) {
            // Defaults run before the match check, so a mandatory dimension filled from its
            // default mapping is not reported as failed. One source row may yield several target
            // maps, and each is completed separately.
            fillDefault(targetMap, allDims);
            fillMatchResult(targetMap, allDims);
        }
        return targetMapList;
    }

    /**
     *
     * @param targetMap 一行目标数据
     * @param allDims   目标维度集合
     */
    @Override
    protected void fillDefault(Map<String, Object> targetMap, List<String> allDims) {
        for (String dim : allDims) {
            // The key only has to exist, even holding null, for the dimension to count as mapped,
            // so a default never overwrites a simple mapping.
            if (targetMap.containsKey(dim.toLowerCase() + "_t")) {
                continue;
            }
            //设置了默认映射，要按默认映射填写
            if (ObjectUtils.isEmpty(_ctx.getDefMapping().get(dim))) {
                if (!isMustInput(dim)) {
                    continue;
                }
                targetMap.put("matchingstatus", false);
                continue;
            }
            // 默认映射
            String tarMem = _ctx.getDefMapping().get(dim).get(0);
            Object objValue = getObjectValue(dim, tarMem);
            targetMap.put(dim.toLowerCase() + "_t", objValue);
        }
    }

    /**
     * 提供默认的捕获结果
     *
     * @param targetMap
     * @param allDims
     */
    @Override
    protected void fillMatchResult(Map<String, Object> targetMap, List<String> allDims) {
        for (String dim : allDims) {
            // Every mandatory dimension whose value reads as empty sets matchingstatus to false
            // and appends its own localized failure message to msg.
            if (StringUtils.isEmpty(D.s(targetMap.get(dim.toLowerCase() + "_t")))
                    && isMustInput(dim)) {
                // 必输维度没匹配成功
                targetMap.put("matchingstatus", false);
                String msg = (String) targetMap.getOrDefault("msg", "");
                msg += String.format(ResManager.loadKDString("目标“%s维度”匹配失败。", "EPDMDIIntegrationService_9", "epm-epml-business"), dim);
                // The accumulated message is capped at 2000 characters, so with many failed
                // dimensions the later messages are cut off.
                targetMap.put("msg", msg.length() > 2000 ? msg.substring(0, 2000) : msg);

            }
        }
    }

    @Override
    protected boolean isMustInput(String dim) {
        return mustInputSet.contains(dim);
    }

    @Override
    protected DIIOutput getOutput() {
        return new DIExIntegrateOutPut(_ctx);
    }

    @Override
    protected List<String> getAllNeedTarDim() {
        return dimAndExtendFieldList;
    }

    /**
     * Builds a grouped query over this execution's rows that are matched and have no message. The
     * having clause keeps only groups with more than one row, which are the duplicates to merge.
     */
    @Override
    protected BizTableRequest buildSumSql(String convertTable) {
        BizTableRequest tableRequest = new BizTableRequest(convertTable, dbRoute.getRouteKey(), null);
        List<BizDataModelRequest.SelectField> selects = new ArrayList<>(16);
        // The group's largest fidnew is returned as maxfid, which buildUpdateSql writes into
        // ftraceid.
        BizDataModelRequest.SelectField fidnewField = new BizDataModelRequest.SelectField("fidnew", "maxfid");
        fidnewField.setFunc("max");
        selects.add(fidnewField);
        for (String metric : metricSet) {
            BizModelErDataTypeEnum dataType = getDataType(metric);
            String field = "f" + metric + "_t";
            field = field.toLowerCase();
            String alias = "m_" + metric;
            alias = alias.toLowerCase();
            BizDataModelRequest.SelectField selectField = new BizDataModelRequest.SelectField(field, alias);
            // Numeric metric types are summed across duplicates, and other types take the group
            // maximum. For example, metric Amount of type NUMBER selects sum(famount_t) as
            // m_amount.
            if (BizModelErDataTypeEnum.NUMBER == dataType
                    || BizModelErDataTypeEnum.CURRENCY == dataType
                    || BizModelErDataTypeEnum.RATIO == dataType
                    || BizModelErDataTypeEnum.INTEGER == dataType
                    || BizModelErDataTypeEnum.LONG == dataType) {
                selectField.setFunc("sum");
            } else {
                // 其他类型取最大值
                selectField.setFunc("max");
            }
            selects.add(selectField);
        }

        String _countStr = "";
        StringBuilder groupSb = new StringBuilder();
        int i = 0;
        // Each dimension column is selected and grouped on, joined by commas with no trailing
        // comma. Two dimensions, for example, give fentity_t,faccount_t in the set's iteration
        // order.
        for (String dim : dimAndExtendFieldSet) {
            String field = "f" + dim + "_t";
            field = field.toLowerCase();
            BizDataModelRequest.SelectField selectField = new BizDataModelRequest.SelectField(field, field);
            selects.add(selectField);
            _countStr = field;
            i++;
            if (i == dimAndExtendFieldSet.size()) {
                groupSb.append(field);
            } else {
                groupSb.append(field).append(",");
            }
        }

        // The count uses the last dimension column visited, aliased with a trailing c, e.g.
        // faccount_tc.
        BizDataModelRequest.SelectField countField = new BizDataModelRequest.SelectField(_countStr, _countStr + "c");
        countField.setFunc("count");
        selects.add(countField);

        List<QFilter> filters = new ArrayList<>();
        QFilter filter = new QFilter("fexecuteid", "=", executeId);
        QFilter filter1 = new QFilter("fmatchingstatus", "=", '1');
        QFilter filter2 = QFilter.isNull("fmsg");
        filters.add(filter);
        filters.add(filter1);
        filters.add(filter2);

        tableRequest.setSelects(selects);
        tableRequest.setFilters(filters);
        tableRequest.setGroup(groupSb.toString());
        // The page size is set to the int maximum so all duplicate groups come back in one page.
        tableRequest.getPager().setPageSize(Integer.MAX_VALUE);
        List<QFilter> having = new ArrayList<>();
        QFilter countHaving = new QFilter("count(1)", ">", 1);
        having.add(countHaving);
        tableRequest.setHaving(having);
        return tableRequest;
    }

    @Override
    protected Set<String> getAllTarDimLow() {
        return dimAndExtendFieldSet.stream().map(String::toLowerCase).collect(Collectors.toSet());
    }

    /**
     * Turns one merged group into update statements. value carries maxfid and a groupids builder
     * whose last character is dropped before getGroupidsList splits the ids. An absent or empty
     * builder yields an empty list.
     */
    @Override
    protected List<Pair<String, Object[]>> buildUpdateSql(Map<String, Object> value, String convertTable) {
        List<Pair<String, Object[]>> sqlList = new ArrayList<>(16);
        Long maxfid = (Long) value.get("maxfid");
        StringBuilder groupidBuilder = (StringBuilder) value.get("groupids");
        if (groupidBuilder == null || groupidBuilder.length() == 0) {
            return sqlList;
        }
        String groupids = groupidBuilder.substring(0, groupidBuilder.length() - 1);
        List<String> groupidsList = getGroupidsList(groupids);
        for (String groupid : groupidsList) {
            List<Object> params = new ArrayList<>(16);
            StringBuilder sb = new StringBuilder();
            sb.append("update ").append(convertTable);
            sb.append(" set ftraceid").append(" = ").append(maxfid);

            for (String metric : metricSet) {
                BizModelErDataTypeEnum dataType = getDataType(metric);
                if (BizModelErDataTypeEnum.CURRENCY == dataType
                        || BizModelErDataTypeEnum.RATIO == dataType
                        || BizModelErDataTypeEnum.INTEGER == dataType
                        || BizModelErDataTypeEnum.LONG == dataType
                        || BizModelErDataTypeEnum.NUMBER == dataType) {
                    // Numeric values go straight into the SQL text. A BigDecimal is rendered
                    // without trailing zeros or exponent, so 12.500 becomes 12.5 and 1E+2 becomes
                    // 100.
                    Object dataValue = value.get(("m_" + metric).toLowerCase());
                    if (dataValue instanceof BigDecimal) {
                        dataValue = ((BigDecimal) dataValue).stripTrailingZeros().toPlainString();
                    }
                    sb.append(",f").append(metric).append("_t").append(" = ").append(dataValue);
                } else if (BizModelErDataTypeEnum.DATETIME == dataType) {
                    // Datetime values are bound unchanged and other types as their String.valueOf
                    // text. params follows the placeholder order.
                    sb.append(",f").append(metric).append("_t").append(" = ? ");
                    params.add(value.get(("m_" + metric).toLowerCase()));
                } else {
                    sb.append(",f").append(metric).append("_t").append(" = ? ");
                    params.add(String.valueOf(value.get(("m_" + metric).toLowerCase())));
                }
            }
            // One statement is built per chunk from getGroupidsList, each with the same set
            // clause.
            sb.append(" where fidnew in (").append(groupid).append(");");
            sqlList.add(Pair.onePair(sb.toString(), params.toArray()));
        }
        return sqlList;
    }

    /**
     * Copies the row into a map keyed by lower-cased field names, stripping trailing zeros from
     * BigDecimal values. It then reads each dimension from its f<dim>_t column and the id from
     * fidnew, which must be a Long or null for the cast.
     */
    @Override
    protected IValueItem getValueItem(DataSet dataSet, Row row) {
        ValueItem valueItem = new ValueItem();
        Map<String, Object> tempSumMap = new HashMap<>(16);
        for (Field field : dataSet.getRowMeta().getFields()) {
            Object value = row.get(field.getName());
            if (value instanceof BigDecimal) {
                value = ((BigDecimal) value).stripTrailingZeros();
            }
            tempSumMap.put(field.getName().toLowerCase(), value);
        }
        for (String dim : allDim) {
            valueItem.setProperty(dim, tempSumMap.get(("f" + dim + "_t").toLowerCase()));
        }
        Long traceId = (Long) tempSumMap.get("fidnew");
        valueItem.setProperty("idnew", traceId);
        return valueItem;

    }
}
