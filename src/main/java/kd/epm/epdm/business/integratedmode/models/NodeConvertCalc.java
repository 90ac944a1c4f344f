/*
 * Turns a calculation node of the flow into a MAP transfer step that runs scripts. convert() finds
 * the parent node and this node's field list, sets the step's number and parent link, then builds
 * a "scripts" expression with one JSON entry per calculated field: its alias, function name,
 * processed expression and parameters. Each script variable that matches a field becomes a row
 * parameter typed from that field. For IF scripts, each argument is added as a further parameter:
 * constants are typed as number or string, and variables are typed from their field.
 * getIF2EndParamValue gives the value written for each IF argument.
 */
package kd.epm.epdm.business.integratedmode.models;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.epm.epbs.business.dataengine.enums.schedule.TransferTypeEnum;
import kd.epm.epbs.business.integratedmode.EpbsIntegratedModelHelper;
import kd.epm.epdm.business.integratedmode.IntegratedModeCalcFieldParser;
import kd.epm.epdm.business.integratedmode.IntegratedModeConverter;
import kd.epm.epdm.business.integratedmode.IntegratedModeHelper;
import kd.epm.epdm.common.integratedmode.CalcField;
import kd.epm.epdm.common.integratedmode.CalcNodeConfig;
import kd.epm.epdm.common.integratedmode.FlowEdge;
import kd.epm.epdm.common.integratedmode.FlowNodeSerialize;
import kd.epm.epdm.common.integratedmode.NodeConvertBase;
import kd.epm.epdm.common.integratedmode.TableField;

import org.jetbrains.annotations.Nullable;

public class NodeConvertCalc extends NodeConvertBase {

    public NodeConvertCalc(FlowNodeSerialize node,
                           List<FlowNodeSerialize> totalNodes,
                           List<FlowEdge> totalEdges) {
        super(node,totalNodes,totalEdges);
    }

    @Override
    public NodeConvertBase convert() {

        // The parent may be null; in that case this method sets no parent link and no long number.
        FlowNodeSerialize parent = IntegratedModeConverter.getParent(this.totalEdges, this.totalNodes, this.node);
        List<TableField> fields = IntegratedModeHelper.getFields(node, totalNodes, totalEdges);

        this.setType(TransferTypeEnum.MAP);
        this.setNumber(this.node.getAliasNumber());
        this.setFunc("script");
        if (parent != null) {
            this.setParent(new HashSet<>(Collections.singletonList(parent.getAliasNumber())));
            // The long number uses plain numbers, not aliases, joined by a comma: parent "T1" and
            // node "C1" give "T1,C1".
            this.setLongnumber(parent.getNumber() + "," + node.getNumber());
        }
        // The private setExpress builds the map, and its result is passed to the inherited setter
        // of the same name.
        this.setExpress(setExpress(fields));
        this.setRowMeta(convert2RowMeta(fields));
        return this;
    }

    private Map<String, Object> setExpress(List<TableField> fields) {

        CalcNodeConfig calc = this.node.getCalc();
        List<JSONObject> result = new ArrayList<>(0);

        // The known variable names come from this node's fields and are handed to the parser that
        // splits every script below.
        Set<String> knownVars = IntegratedModeHelper.getKnownVars(fields,node);

        IntegratedModeCalcFieldParser parser = new IntegratedModeCalcFieldParser(knownVars);


        for (CalcField calcField : calc.getCalcFields()) {

            JSONObject jsonObject = new JSONObject();
            IntegratedModeCalcFieldParser.ParseResult parse = parser.parse(calcField.getScript());

            String funcName = parser.extractFunctionName(calcField.getScript());

            // The alias joins the node alias and the calc field number with an underscore: "CALC1"
            // and "AMT" give "CALC1_AMT".
            jsonObject.put("alias",String.join("_",Arrays.asList(this.node.getAliasNumber(),calcField.getNumber())));
            jsonObject.put("name",funcName);
            jsonObject.put("express",parse.getProcessedExpression());

            List<String> variables = parse.getVariables();

            List<JSONObject> params = new ArrayList<>(0);
            for (String variable : variables) {
                JSONObject p = new JSONObject(0);

                // The first field whose number equals the variable wins. A variable that matches
                // no field gets no parameter at all.
                Optional<TableField> first = fields.stream().filter(x -> x.getNumber().equals(variable)).findFirst();
                if(first.isPresent()) {
                    p.put("value",first.get().getNumber());
                    // "ROWX" marks the value as a column of the incoming row, as opposed to
                    // "CONST" for literal arguments below.
                    p.put("ref","ROWX");
                    p.put("type", EpbsIntegratedModelHelper.getParamTypeString(first.get().getDataType()));
                    params.add(p);
                }
            }

            // The match is exact and case-sensitive. For an IF script, the argument parameters are
            // appended after the variable parameters, so the list holds both kinds.
            if("IF".equals(funcName)) {
                List<IntegratedModeCalcFieldParser.ParamValue> paramValues = parser.extractIfParameters(calcField.getScript());
                for (IntegratedModeCalcFieldParser.ParamValue paramValue : paramValues) {
                    JSONObject p = new JSONObject(0);

                    Object v = getIF2EndParamValue(paramValue);

                    p.put("value",v);
                    // Only STRING and NUMBER arguments count as constants; VARIABLE and any other
                    // type are row references.
                    p.put("ref",
                            Arrays.asList(IntegratedModeCalcFieldParser.ParamValueType.STRING,
                                    IntegratedModeCalcFieldParser.ParamValueType.NUMBER).contains(paramValue.getType()) ? "CONST" : "ROWX");

                    if(paramValue.getType() == IntegratedModeCalcFieldParser.ParamValueType.VARIABLE) {
                        Optional<TableField> first = fields.stream().filter(x -> x.getNumber().equals(paramValue.getValue())).findFirst();

                        // A variable argument with no matching field is still added, but without a
                        // "type" key.
                        if(first.isPresent()) {
                            p.put("type",EpbsIntegratedModelHelper.getParamTypeString(first.get().getDataType()));
                        }

                    }
                    else {
                        // A NUMBER argument is typed as BigDecimal; every other non-variable type
                        // is typed as String.
                        p.put("type", paramValue.getType() == IntegratedModeCalcFieldParser.ParamValueType.NUMBER ? EpbsIntegratedModelHelper.getParamTypeString(DataType.BigDecimalType.getName()) :  EpbsIntegratedModelHelper.getParamTypeString(DataType.StringType.getName()));
                    }
                    params.add(p);
                }
            }

            jsonObject.put("params",params);

            result.add(jsonObject);
        }

        // With no calc fields, "scripts" maps to an empty list.
        Map<String, Object> express = new HashMap<>(0);
        express.put("scripts",result);

        return express;
    }

    /**
     * Returns the raw text for STRING, VARIABLE and any other type. NUMBER text is parsed to a
     * BigDecimal, so "12.50" becomes BigDecimal 12.50. If parsing fails, as with "abc", the
     * exception is swallowed and the raw text is returned instead. Null comes back only when the
     * argument's value is null.
     */
    @Nullable
    private static Object getIF2EndParamValue(IntegratedModeCalcFieldParser.ParamValue paramValue) {
        String value = paramValue.getValue();

        Object v = value;
        if(paramValue.getType() == IntegratedModeCalcFieldParser.ParamValueType.STRING) {
            v = value;
        }
        else if(paramValue.getType() == IntegratedModeCalcFieldParser.ParamValueType.NUMBER) {
            try {
                BigDecimal bigDecimal = new BigDecimal(value);
                v = bigDecimal;
            }
            catch (Exception e) {
            }
        }
        else if(paramValue.getType() == IntegratedModeCalcFieldParser.ParamValueType.VARIABLE) {
            v = value;
        }

        return v;
    }
}
