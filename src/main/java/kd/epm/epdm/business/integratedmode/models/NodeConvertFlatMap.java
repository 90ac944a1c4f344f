/*
 * Produces a FLATMAP step with the "DB_STREAM" function, an empty expression and row metadata from
 * the node's fields. Its parent is the node's own alias, so it follows the step created for the
 * same node. NodeConvertJoin refers to table inputs by this step's suffixed name.
 */
package kd.epm.epdm.business.integratedmode.models;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import kd.epm.epbs.business.dataengine.enums.schedule.TransferTypeEnum;
import kd.epm.epdm.business.integratedmode.IntegratedModeHelper;
import kd.epm.epdm.common.integratedmode.FlowEdge;
import kd.epm.epdm.common.integratedmode.FlowNodeSerialize;
import kd.epm.epdm.common.integratedmode.NodeConvertBase;
import kd.epm.epdm.common.integratedmode.TableField;

public class NodeConvertFlatMap extends NodeConvertBase {

    public NodeConvertFlatMap(FlowNodeSerialize node, List<FlowNodeSerialize> totalNodes, List<FlowEdge> totalEdges) {
        super(node, totalNodes, totalEdges);
    }

    @Override
    public NodeConvertBase convert() {

        List<TableField> fields = IntegratedModeHelper.getFields(node, totalNodes, totalEdges);

        this.setFunc("DB_STREAM");
        // The alias "T1" gives the step number "T1_FLATMAP". No long number is set here.
        this.setNumber(this.node.getAliasNumber()+"_FLATMAP");
        this.setType(TransferTypeEnum.FLATMAP);
        this.setParent(new HashSet<>(Collections.singletonList(this.node.getAliasNumber())));
        JSONObject express = new JSONObject();
        this.setExpress(express);
        this.setRowMeta(convert2RowMeta(fields));

        return this;
    }

}
