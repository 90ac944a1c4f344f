/*
 * Turns a filter node into a FILTER transfer step. Its expression holds a condition string and its
 * parameter list, both built from the node's filter config and the variable values supplied at
 * construction. Unlike the field-based converters here, it sets no row metadata.
 */
package kd.epm.epdm.business.integratedmode.models;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.epm.epbs.business.dataengine.enums.schedule.TransferTypeEnum;
import kd.epm.epdm.business.integratedmode.IntegratedModeConverter;
import kd.epm.epdm.common.integratedmode.FilterNodeConfig;
import kd.epm.epdm.common.integratedmode.FlowEdge;
import kd.epm.epdm.common.integratedmode.FlowNodeSerialize;
import kd.epm.epdm.common.integratedmode.NodeConvertBase;
import kd.epm.epdm.common.integratedmode.TypeValuePair;

public class NodeConvertFilter extends NodeConvertBase {

    /**
     * Variable values supplied by the caller. They are used to resolve variables in both the
     * filter condition and its parameters.
     */
    private Map<String, Object> variableValueMap;

    public NodeConvertFilter(FlowNodeSerialize node, List<FlowNodeSerialize> totalNodes, List<FlowEdge> totalEdges, Map<String, Object> variableValueMap) {
        super(node, totalNodes, totalEdges);
        this.variableValueMap = variableValueMap;
    }

    @Override
    public NodeConvertBase convert() {

        FilterNodeConfig filterConfig = node.getFilter();

        // The condition and the parameters come from the same filter list and variable map. They
        // are stored side by side as "condition" and "params" so the parameters line up with the
        // condition.
        String condition = IntegratedModeConverter.convertFiltersToSql(filterConfig.getFilters(), variableValueMap);
        List<TypeValuePair> p = IntegratedModeConverter.extractFilterParams(filterConfig.getFilters(), variableValueMap);

        FlowNodeSerialize parent = IntegratedModeConverter.getParent(totalEdges, totalNodes, node);

        JSONObject express = new JSONObject();

        this.setType(TransferTypeEnum.FILTER);
        this.setNumber(this.node.getAliasNumber());
        this.setFunc("normal");
        // Without a parent node, no parent link or long number is set.
        if(parent != null) {
            this.setParent(new HashSet<>(Collections.singletonList(parent.getAliasNumber())));
            this.setLongnumber(parent.getNumber()+"," + node.getNumber());
        }
        express.put("condition",condition);
        express.put("params",p);

        this.setExpress(express);

        return this;
    }
}
