/*
 * Finds converted rows of the current execution that share the same target-dimension members,
 * writes group totals back onto them, and turns result rows into value items for the output.
 * buildSumSql produces a grouped query over the convert table. buildUpdateSql turns a per-group
 * value map, keyed by buildSumSql's aliases plus groupids, into update statements. getValueItem
 * reads rows carrying the summed columns and picks the numeric or text value by the members' data
 * type. The dimension list, metrics, route and execution id come from the parent class.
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
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.BizTableRequest;
import kd.epm.epbs.common.enums.MemberDataTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.business.di.ctx.DIIIntegrateContext;
import kd.epm.epdm.business.di.ctx.IValueItem;
import kd.epm.epdm.business.di.ctx.ValueItem;
import kd.epm.epdm.business.di.output.DIIOutput;
import kd.epm.epdm.business.di.output.DIIntegrateOutPut;
import kd.epm.epdm.business.di.util.DIIntegrationUtil;
import kd.epm.epdm.business.di.util.StringUtils;

public class DIIntegrationService extends AbstractDIIntegrateService {

    protected static WatchLogger log = EpbsLogFactory.getWatchLogInstance(true,DIIntegrationService.class);

    /**
     * Numbers of the entity-type dimensions for the context's model, business model and app,
     * collected once at construction.
     */
    Set<String> entityDim = null;

    public DIIntegrationService(DIIIntegrateContext ctx) {
        super(ctx);
        entityDim = DIIntegrationUtil.getDimenNumberByType((Long)_ctx.getModel().p1,(Long)_ctx.getBusModel().p1,_ctx.getApp(), DimTypeEnum.Entity)
                .stream().collect(Collectors.toSet());
    }

    @Override
    protected DIIOutput getOutput() {
        return new DIIntegrateOutPut(_ctx);
    }

    @Override
    protected List<String> getAllNeedTarDim() {
        return allDim;
    }

    @Override
    protected BizTableRequest buildSumSql(String convertTable){
        // Targets the convert table through the parent's route key. The aggregates are aliased
        // maxfid, summoney and maxtext, the same keys that buildUpdateSql reads.
        BizTableRequest tableRequest = new BizTableRequest(convertTable, dbRoute.getRouteKey(), null);
        List<BizDataModelRequest.SelectField> selects = new ArrayList<>(16);
        BizDataModelRequest.SelectField fidnewField = new BizDataModelRequest.SelectField("fidnew", "maxfid");
        fidnewField.setFunc("max");
        selects.add(fidnewField);
        if(StringUtils.isNotEmpty(singleMetric)) {
            // Metric columns are named f plus the metric plus _s, in lower case; for example,
            // metric Amt gives famt_s.
            String field =  "f"+singleMetric+"_s";
            BizDataModelRequest.SelectField selectField = new BizDataModelRequest.SelectField(field.toLowerCase(), "summoney");
            selectField.setFunc("sum");
            selects.add(selectField);
        }
        if(StringUtils.isNotEmpty(textMetric)) {
            String field =  "f"+textMetric+"_s";
            BizDataModelRequest.SelectField selectField = new BizDataModelRequest.SelectField(field.toLowerCase(), "maxtext");
            selectField.setFunc("max");
            selects.add(selectField);
        }

        //按照所有维度分组
        Set<String> allTarDim = _ctx.getAllTarDim();
        String countStr = "";
        StringBuilder groupSb = new StringBuilder();

        int index = 0;
        // Each target dimension is both selected and grouped by its f plus dim plus _t column. For
        // dims Account and Entity, the group clause is faccount_t,fentity_t, with commas only
        // between fields.
        for(String tarDim : allTarDim) {
            String field =  "f"+tarDim+"_t";
            field = field.toLowerCase();
            BizDataModelRequest.SelectField selectField = new BizDataModelRequest.SelectField(field, field);
            selects.add(selectField);
            // countStr ends up as the last dimension column, which the count field below counts
            // under that name plus c.
            countStr = field;
            if(++index == allTarDim.size()){
                groupSb.append(field);
            } else {
                groupSb.append(field).append(",");
            }

        }
        //同时只会处理一个执行批次,在匹配成功,回写为空&自己为执行参数
        BizDataModelRequest.SelectField countField = new BizDataModelRequest.SelectField(countStr, countStr+"c");
        countField.setFunc("count");
        selects.add(countField);

        List<QFilter> filters = new ArrayList<>();
        // Only rows of this execution that matched (status character '1') and have no message take
        // part.
        QFilter filter = new QFilter("fexecuteid", "=", executeId);
        QFilter filter1 = new QFilter("fmatchingstatus", "=", '1');
        QFilter filter2 = QFilter.isNull("fmsg");
        filters.add(filter);
        filters.add(filter1);
        filters.add(filter2);

        tableRequest.setSelects(selects);
        tableRequest.setFilters(filters);
        tableRequest.setGroup(groupSb.toString());
        // No paging limit, so every group comes back in one page.
        tableRequest.getPager().setPageSize(Integer.MAX_VALUE);
        List<QFilter> having =new ArrayList<>();
        // The having clause keeps only groups with more than one row, that is, member combinations
        // that repeat and need summing.
        QFilter countHaving = new QFilter("count(1)", ">", 1);
        having.add(countHaving);
        tableRequest.setHaving(having);
        return tableRequest;
    }

    @Override
    protected Set<String> getAllTarDimLow() {
        Set<String> allTarDim = _ctx.getAllTarDim();
        return allTarDim.stream().map(String::toLowerCase).collect(Collectors.toSet());
    }



    @Override
    protected List<Pair<String, Object[]>> buildUpdateSql(Map<String, Object> value, String convertTable) {
        List<Pair<String, Object[]>> sqlList = new ArrayList<>(16);

        // Reads the aggregates by the aliases set in buildSumSql; groupids is a builder of
        // collected ids.
        BigDecimal summoney = (BigDecimal)value.get("summoney");
        String maxtext = (String)value.get("maxtext");
        Long maxfid = (Long)value.get("maxfid");
        StringBuilder groupidBuilder = (StringBuilder)value.get("groupids");

        // With no collected ids there is nothing to update, so an empty list is returned.
        if(groupidBuilder == null || groupidBuilder.length() == 0 ) {
            return sqlList;
        }
        // Drops the builder's last character before getGroupidsList splits the ids; one update
        // statement is emitted for each returned piece.
        String groupids = groupidBuilder.substring(0, groupidBuilder.length()-1);
        List<String> groupidsList = getGroupidsList(groupids);
        for(String groupid : groupidsList) {
            StringBuilder sb = new StringBuilder();
            sb.append("update ").append(convertTable);
            // Every row in the group gets the group's max fidnew as its trace id. The totals go
            // into separate _sum_s columns, so the original _s values stay as they were.
            sb.append(" set ftraceid").append(" = ").append(maxfid);

            if(StringUtils.isNotEmpty(singleMetric)){
                sb.append(",").append("f").append(singleMetric).append("_sum")
                        .append("_s").append(" = ").append(summoney.toPlainString());
            }
            if(StringUtils.isNotEmpty(textMetric)) {
                // 文本值中的单引号需转义
                sb.append(",").append("f").append(textMetric).append("_sum")
                        .append("_s").append(" = '").append(String.valueOf(maxtext).replace("'", "''")).append("'");
            }

            sb.append(" where fidnew in (").append(groupid).append(");");
            // Values are written straight into the SQL text, so the parameter array is empty.
            sqlList.add(Pair.onePair(sb.toString(), new Object[] {}));
        }
        return sqlList;
    }

    @Override
    protected IValueItem getValueItem(DataSet dataSet, Row row) {
        ValueItem valueItem = new ValueItem();
        Map<String,Object> tempSumMap = new HashMap<>(16);
        // Field names are lower-cased as map keys, so later lookups work whatever case the dataset
        // reports.
        for(Field field : dataSet.getRowMeta().getFields()){
            tempSumMap.put(field.getName().toLowerCase(),row.get(field.getName()));
        }

        Map<String,String> dim2Members = new HashMap<>(16);
        for(String dim : allDim){
            valueItem.setProperty(dim, tempSumMap.get(("f"+dim+"_t").toLowerCase()));
            // Each dimension's member becomes a property on the item and an entry for the
            // data-type lookup.
            dim2Members.put(dim, tempSumMap.get(("f"+dim+"_t").toLowerCase()).toString());
        }

        MemberDataTypeEnum type = DIIntegrationUtil.getMemberDataType(_ctx.getApp(),(Long)_ctx.getModel().p1,(Long)_ctx.getBusModel().p1, dim2Members);
        log.info("getValueItem dim2Members:" + JSONUtils.toString(dim2Members));
        log.info("getValueItem type:" + type.getCode());
        // The summed columns are read under the _sum_s names that buildUpdateSql writes. fidnew is
        // the row's own id, stored as idnew.
        Object sumMoney = tempSumMap.get(("f"+singleMetric+"_sum"+"_s").toLowerCase());
        Object sumText = tempSumMap.get(("f"+textMetric+"_sum"+"_s").toLowerCase());
        Long traceId = (Long)tempSumMap.get("fidnew");
        // 数值类成员取汇总金额，其余取文本值
        if(MemberDataTypeEnum.CURRENCY==type || MemberDataTypeEnum.DEFAULT ==type || MemberDataTypeEnum.NUMBER ==type|| MemberDataTypeEnum.PROPORTION ==type){
            valueItem.setValue(sumMoney);
        } else if(StringUtils.isNotEmpty(textMetric)){
            valueItem.setValue(sumText);
        }
        valueItem.setProperty("idnew",traceId);
        return valueItem;
    }
}
