/*
 * Builds a MAP step with the "div" function that follows a group-by node's step, taking the node's
 * alias as parent and the alias plus "_DIV" as its number. It reads the summary fields from the
 * node returned by divConvertTransfer. For each field whose summary types include Average, it
 * emits one division entry: the dividend is the field's Sum column, the divisor is its Count
 * column, and the result alias ends in "div". These column names follow the table_number-plus-code
 * pattern of NodeConvertGroup's aggregate columns.
 */
package kd.epm.epdm.business.integratedmode.models;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import kd.epm.epbs.business.dataengine.enums.schedule.TransferTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epdm.business.integratedmode.IntegratedModeHelper;
import kd.epm.epdm.common.integratedmode.FlowEdge;
import kd.epm.epdm.common.integratedmode.FlowNodeSerialize;
import kd.epm.epdm.common.integratedmode.GroupBySummaryField;
import kd.epm.epdm.common.integratedmode.GroupBySummaryTypeEnum;
import kd.epm.epdm.common.integratedmode.NodeConvertBase;

public class NodeConvertGroupDiv extends NodeConvertBase {

    public NodeConvertGroupDiv(FlowNodeSerialize node, List<FlowNodeSerialize> totalNodes, List<FlowEdge> totalEdges) {
        super(node, totalNodes, totalEdges);
    }

    @Override
    public NodeConvertBase convert() {

        this.setType(TransferTypeEnum.MAP);
        this.setNumber(this.node.getAliasNumber()+"_DIV");
        this.setFunc("div");

        this.setParent(new HashSet<>(Collections.singletonList(this.node.getAliasNumber())));

        // Node number "G1" gives the long number "G1_DIV,G1".
        this.setLongnumber(this.node.getNumber() + "_DIV," + node.getNumber());

        FlowNodeSerialize newNode = IntegratedModeHelper.divConvertTransfer(node);
        this.setRowMeta(convert2RowMeta(IntegratedModeHelper.getFields(newNode, totalNodes, totalEdges)));

        List<JSONObject> divs = new ArrayList<>(0);
        for (GroupBySummaryField field : newNode.getGroup().getSummaryFields()) {
            // A summary field with no summary types produces no division.
            if(CollectionUtils.isEmpty(field.getSummaryType())) {
                continue;
            }

            // Only Average triggers an entry, and a field gives at most one entry however often
            // Average is listed.
            if(field.getSummaryType().contains(GroupBySummaryTypeEnum.Average)) {
                JSONObject param = new JSONObject();

                // Table "T1" and field "AMT" give the alias "T1_AMTdiv", with dividend "T1_AMT"
                // plus the Sum code and divisor "T1_AMT" plus the Count code.
                param.put("alias", field.getFromTable() + "_" + field.getNumber() + "div");
                param.put("dividend", field.getFromTable() + "_" + field.getNumber() + GroupBySummaryTypeEnum.Sum.getCode());
                param.put("divisor", field.getFromTable() + "_" + field.getNumber() + GroupBySummaryTypeEnum.Count.getCode());
                param.put("cons","00");
                divs.add(param);
            }

        }
        JSONObject express = new JSONObject();
        express.put("divs", divs);

        this.setExpress(express);

        return this;
    }
}
