/*
 * Turns a join node into a JOIN step whose function is the upper-cased join type code. It looks up
 * both input nodes by the ids in the join config, and falls back to this node when an id matches
 * nothing. Each input is then named after the step that feeds the join: table nodes get
 * "_FLATMAP", plus "_R2C" when their memo marks them as extended and not mddx. The join field
 * pairs become the "on" list, and the row metadata keeps only checked fields.
 */
package kd.epm.epdm.business.integratedmode.models;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.epm.epbs.business.dataengine.enums.schedule.TransferTypeEnum;
import kd.epm.epdm.business.integratedmode.IntegratedModeHelper;
import kd.epm.epdm.common.integratedmode.FlowEdge;
import kd.epm.epdm.common.integratedmode.FlowNodeSerialize;
import kd.epm.epdm.common.integratedmode.FlowNodeTypeEnum;
import kd.epm.epdm.common.integratedmode.JoinNodeConfig;
import kd.epm.epdm.common.integratedmode.NodeConvertBase;
import kd.epm.epdm.common.integratedmode.TableField;

public class NodeConvertJoin extends NodeConvertBase {

    public NodeConvertJoin(FlowNodeSerialize node, List<FlowNodeSerialize> totalNodes, List<FlowEdge> totalEdges) {
        super(node, totalNodes, totalEdges);
    }

    @Override
    public NodeConvertJoin convert() {

        JoinNodeConfig joinConfig = node.getJoin();

        this.setType(TransferTypeEnum.JOIN);
        this.setNumber(this.node.getAliasNumber());
        this.setFunc(joinConfig.getJoinType().getCode().toUpperCase());
        // The parent set and long number are left empty; the join's inputs are named in the
        // expression's "numbers" instead.
        this.setLongnumber("");
        this.setParent(new HashSet<>(0));

        JSONObject express = new JSONObject();
        JSONObject expressNumber = new JSONObject();
        // The first node with the matching id is used; with no match, this join node itself stands
        // in as the input.
        Optional<FlowNodeSerialize> first = totalNodes.stream().filter(x -> x.getId().equals(this.node.getJoin().getJoinNodeId().getNode1())).findFirst();

        FlowNodeSerialize left = first.orElse(this.node);

        Optional<FlowNodeSerialize> first2 = totalNodes.stream().filter(x -> x.getId().equals(this.node.getJoin().getJoinNodeId().getNode2())).findFirst();

        FlowNodeSerialize right = first2.orElse(this.node);

        String leftNumber = left.getAliasNumber();
        String rightNumber = right.getAliasNumber();
        // A table alias "T1" becomes "T1_FLATMAP", the number NodeConvertFlatMap gives its step.
        // The "_R2C" suffix is added only when the memo's isExt is Boolean.TRUE and its isMddx is
        // missing or not Boolean.TRUE.
        if(left.getType() == FlowNodeTypeEnum.Table) {
            leftNumber = leftNumber + "_FLATMAP";

            if(left.getMemo() != null) {
                // Both flags must be Boolean.TRUE itself: a missing isExt counts as false, and a
                // missing isMddx counts as not mddx.
                Boolean isExt = left.getMemo().containsKey("isExt") && Boolean.TRUE.equals(left.getMemo().get("isExt"));
                Boolean notMddx = !left.getMemo().containsKey("isMddx") || !Boolean.TRUE.equals(left.getMemo().get("isMddx"));

                if(isExt && notMddx) {
                    leftNumber = leftNumber+"_R2C";
                }
            }
        }

        // Same naming rule as the left input: "_FLATMAP" for a table, then "_R2C" under the same
        // memo test.
        if(right.getType() == FlowNodeTypeEnum.Table) {
            rightNumber = rightNumber + "_FLATMAP";

            if(right.getMemo() != null) {
                Boolean isExt = right.getMemo().containsKey("isExt") && Boolean.TRUE.equals(right.getMemo().get("isExt"));
                Boolean notMddx = !right.getMemo().containsKey("isMddx") || !Boolean.TRUE.equals(right.getMemo().get("isMddx"));

                if(isExt && notMddx) {
                    rightNumber = rightNumber+"_R2C";
                }
            }

        }

        expressNumber.put("left",leftNumber);
        expressNumber.put("right",rightNumber);
        express.put("numbers",expressNumber);

        List<JSONObject> expressOn = new ArrayList<>(0);
        // Each pair maps field1 to "left" and field2 to "right", in the order the config lists
        // them.
        joinConfig.getJoinFields().forEach(x-> {
            JSONObject on = new JSONObject();
            on.put("left",x.getField1());
            on.put("right",x.getField2());
            expressOn.add(on);
        });

        express.put("on",expressOn);
        // The params list is always empty, and the select type is fixed as "PLUS".
        express.put("params",new ArrayList(0));
        express.put("selectType","PLUS");

        this.setExpress(express);

        List<TableField> fields = IntegratedModeHelper.getFields(node, totalNodes, totalEdges);
        // Only fields whose checked flag is true go into the row metadata.
        this.setRowMeta(convert2RowMeta(fields.stream().filter(TableField::getChecked).collect(Collectors.toList())));

        return this;
    }

}
