/*
 * Turns a field-selection node into a MAP transfer step with the "EMPTY" function and an empty
 * expression. The step's effect is carried by its row metadata, which is built from the fields
 * resolved for this node. The parent link and the comma-joined long number are set only when a
 * parent node is found.
 */
package kd.epm.epdm.business.integratedmode.models;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import kd.epm.epbs.business.dataengine.enums.schedule.TransferTypeEnum;
import kd.epm.epdm.business.integratedmode.IntegratedModeConverter;
import kd.epm.epdm.business.integratedmode.IntegratedModeHelper;
import kd.epm.epdm.common.integratedmode.FlowEdge;
import kd.epm.epdm.common.integratedmode.FlowNodeSerialize;
import kd.epm.epdm.common.integratedmode.NodeConvertBase;
import kd.epm.epdm.common.integratedmode.TableField;

public class NodeConvertFieldSelect extends NodeConvertBase {

    public NodeConvertFieldSelect(FlowNodeSerialize node, List<FlowNodeSerialize> totalNodes, List<FlowEdge> totalEdges) {
        super(node, totalNodes, totalEdges);
    }

    @Override
    public NodeConvertBase convert() {

        FlowNodeSerialize parent = IntegratedModeConverter.getParent(totalEdges, totalNodes, node);

        List<TableField> fields = IntegratedModeHelper.getFields(node, totalNodes, totalEdges);

        this.setType(TransferTypeEnum.MAP);
        this.setNumber(this.node.getAliasNumber());
        // "EMPTY" pairs with the empty expression below: this step runs no script and carries only
        // the selected columns.
        this.setFunc("EMPTY");
        if (parent != null) {
            this.setParent(new HashSet<>(Collections.singletonList(parent.getAliasNumber())));
            this.setLongnumber(parent.getNumber() + "," + node.getNumber());
        }
        // The expression is an empty JSON object rather than null.
        JSONObject express = new JSONObject();
        this.setExpress(express);
        this.setRowMeta(convert2RowMeta(fields));
        return this;
    }
}
