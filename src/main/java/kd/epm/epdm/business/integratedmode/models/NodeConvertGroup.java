/*
 * Turns a group-by node into a REDUCE step with the "DYAGGR" function. After setting the number
 * and parent, it passes the node through divConvertTransfer and builds the output fields and
 * aggregation params from the returned node. The outputs are the group-by columns first, then one
 * column per summary type of each summary field, with Average skipped. Names join the source table
 * and field number, plus the type code for aggregates. For Average, NodeConvertGroupDiv emits a
 * division of the field's Sum column by its Count column.
 */
package kd.epm.epdm.business.integratedmode.models;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.epm.epbs.business.dataengine.enums.schedule.TransferTypeEnum;
import kd.epm.epbs.business.integratedmode.EpbsIntegratedModelHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epdm.business.integratedmode.IntegratedModeConverter;
import kd.epm.epdm.business.integratedmode.IntegratedModeHelper;
import kd.epm.epdm.common.integratedmode.FlowEdge;
import kd.epm.epdm.common.integratedmode.FlowNodeSerialize;
import kd.epm.epdm.common.integratedmode.GroupBySummaryField;
import kd.epm.epdm.common.integratedmode.GroupBySummaryTypeEnum;
import kd.epm.epdm.common.integratedmode.NodeConvertBase;
import kd.epm.epdm.common.integratedmode.TableField;

public class NodeConvertGroup extends NodeConvertBase {

    public NodeConvertGroup(FlowNodeSerialize node, List<FlowNodeSerialize> totalNodes, List<FlowEdge> totalEdges) {
        super(node, totalNodes, totalEdges);
    }

    @Override
    public NodeConvertBase convert() {

        FlowNodeSerialize parent = IntegratedModeConverter.getParent(totalEdges, totalNodes, node);

        this.setType(TransferTypeEnum.REDUCE);
        this.setNumber(this.node.getAliasNumber());
        this.setFunc("DYAGGR");
        if (parent != null) {
            this.setParent(new HashSet<>(Collections.singletonList(parent.getAliasNumber())));
            this.setLongnumber(parent.getNumber() + "," + node.getNumber());
        }

        // Summary fields are read from the converted node, while the group-by names below still
        // come from the original node.
        FlowNodeSerialize newNode = IntegratedModeHelper.divConvertTransfer(node);

        List<TableField> fields = getFields(newNode);
        this.setRowMeta(convert2RowMeta(fields));

        // Each group-by name joins the source table and the field number: table "T1" and field
        // "AMT" give "T1_AMT".
        List<String> groupFields = node.getGroup().getGroupByFields().stream().map(x-> x.getFromTable()+"_"+x.getNumber()).collect(Collectors.toList());
        List<JSONObject> params = new ArrayList<>(0);
        for (GroupBySummaryField field : newNode.getGroup().getSummaryFields()) {
            // A summary field with no summary types produces no aggregate.
            if(CollectionUtils.isEmpty(field.getSummaryType())) {
                continue;
            }

            for (GroupBySummaryTypeEnum type : field.getSummaryType()) {
                // 需要拆分计算过程
                if(type == GroupBySummaryTypeEnum.Average) {
                    continue;
                }
                JSONObject param = new JSONObject();

                // The result type depends only on the summary type: Count yields long, and every
                // other kept type yields BigDecimal. The field's own data type is overwritten in
                // both branches.
                String dataType = field.getDataType();
                if(type == GroupBySummaryTypeEnum.Count) {
                    dataType = DataType.LongType.getName().toLowerCase();
                }
                else {
                    dataType = DataType.BigDecimalType.getName().toLowerCase();
                }

                String paramType = EpbsIntegratedModelHelper.getParamTypeString(dataType);

                // The output column is the source column name followed by the type code, so
                // "T1_AMT" becomes "T1_AMT" plus that code. "value" names the source column being
                // aggregated.
                param.put("field",field.getFromTable()+"_"+field.getNumber()+type.getCode());
                param.put("value",field.getFromTable()+"_"+field.getNumber());
                param.put("type",paramType);
                param.put("ref","ROWX");
                param.put("opt",type.getCode());
                params.add(param);
            }
        }

        JSONObject express = new JSONObject();
        express.put("groupby",groupFields);
        express.put("params",params);

        this.setExpress(express);

        return this;
    }

    /**
     * Builds the row fields for the step. The group-by fields come first, unchanged. Then, for
     * each non-null summary field with types, one TableField per non-Average type is added: it is
     * parsed from the summary field's JSON text, its number and name are suffixed with the type
     * code, and its data type is set to long for Count or BigDecimal otherwise.
     */
    private List<TableField> getFields(FlowNodeSerialize node) {
        List<GroupBySummaryField> summaryFields = node.getGroup().getSummaryFields();
        List<TableField> result = new ArrayList<>(0);

        result.addAll(node.getGroup().getGroupByFields());

        for (GroupBySummaryField summaryField : summaryFields) {
            if(summaryField == null) {
                continue;
            }

            if(summaryField.getSummaryType().isEmpty()) {
                continue;
            }

            for (GroupBySummaryTypeEnum type : summaryField.getSummaryType()) {
                TableField field = JSONUtils.parse(JSONUtils.toString(summaryField), TableField.class);
                if(type == GroupBySummaryTypeEnum.Average) {
                    continue;
                }
                // A null parse result is skipped, so that type produces no column.
                if(field != null) {
                    field.setNumber(field.getNumber() + type.getCode());
                    // The name "Amount" with code c becomes "Amount(c)".
                    field.setName(field.getName() +"(" + type.getCode() + ")");
                    if(type == GroupBySummaryTypeEnum.Count) {
                        field.setDataType(DataType.LongType.getName().toLowerCase());
                    }
                    else {
                        field.setDataType(DataType.BigDecimalType.getName().toLowerCase());
                    }

                    result.add(field);
                }
            }
        }

        return result;
    }

}
