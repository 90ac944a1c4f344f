/*
 * Generates a script that reads cube data through api_query and returns it as a list of maps.
 * genScript resolves the source app (getApp) and the cube number (getCubeNum), and builds the
 * dimension filters from task parameters that match result fields (getFilterMap). It fixes Year
 * and Period, plus Scenario for the CM app, from params. It then appends code that turns the API's
 * dimension and data arrays into maps.
 */
package kd.epm.epdm.business.etl.service;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;
import kd.epm.epdm.common.enums.form.EpdmDsMultiEnum;

public class GenWebapiScriptService {

    public String genScript(DynamicObject etlTaskInfo, String yearMember, String periodMember, String scenarioMember) {
        String app = getApp(etlTaskInfo);
        String cubeNum = getCubeNum(etlTaskInfo, app);
        Map<String, String> filterMap = getFilterMap(etlTaskInfo);
        // The year and period members, and the scenario member for CM, go into fixDim, so they are
        // dropped from the filters. For other apps a mapped scenario member stays an ordinary
        // filter.
        filterMap.remove(yearMember);
        filterMap.remove(periodMember);
        if (AppTypeEnum.CM.getAppNum().equals(app)) {
            filterMap.remove(scenarioMember);
        }

        StringBuilder sbf = new StringBuilder();
        sbf.append("var params_data={");
        sbf.append("  \"appNum\":\"").append(app).append("\",");
        sbf.append("  \"modelNum\":\"").append(cubeNum).append("\",");
        sbf.append("  \"parmas\":{");
        // bizModelNumber is sent only for apps that EPDMETLTaskHelper.isBgmd accepts.
        if (EPDMETLTaskHelper.isBgmd(app)) {
            sbf.append("    \"bizModelNumber\":\"").append(EPDMETLTaskHelper.getBizModelNumber(etlTaskInfo)).append("\",");
        }
        sbf.append("    \"fixDim\":{");
        sbf.append("      \"Year\":params.").append(yearMember).append(",");
        sbf.append("      \"Period\":params.").append(periodMember);
        if (AppTypeEnum.CM.getAppNum().equals(app)) {
            sbf.append(",");
            sbf.append("      \"Scenario\":params.").append(scenarioMember);
        }
        sbf.append("    },");

        sbf.append("    \"filters\":[");
        // i counts the filters so a comma follows every filter but the last, keeping the array
        // valid; with no filters the result is "[]".
        int i = 0;
        for (Map.Entry<String, String> entry : filterMap.entrySet()) {
            sbf.append("      {");
            sbf.append("        \"dim\":\"").append(entry.getValue()).append("\",");
            // Each filter uses the same scope "50" and takes its value from the params entry named
            // by the parameter field name.
            sbf.append("        \"scope\":\"50\",");
            sbf.append("        \"val\":").append("params.").append(entry.getKey());
            sbf.append("      }");
            if (i < filterMap.size() - 1) {
                sbf.append(",");
            }
            i++;
        }
        sbf.append("    ],");
        sbf.append("    \"includeNull\":false,");
        sbf.append("    \"excludeDynaData\":false,");
        sbf.append("    \"includeName\":false");
        sbf.append("  }");
        sbf.append("};");

        sbf.append("var api_result= api_query(params_data);");

        sbf.append("var list=[];");
        // The generated script returns an empty list when the API result or its data is null.
        sbf.append("if(api_result == null || api_result.data == null){");
        sbf.append("  return list;");
        sbf.append("}");

        sbf.append("var key_list=api_result.data.dimension;");
        sbf.append("var value_list=api_result.data.datas;");
        // Each row in datas holds dimension values in the order of data.dimension, followed by the
        // amount at index length. Example: dimension ["Entity","Account"] and row ["E1","A1",100]
        // give {Entity:"E1", Account:"A1", fmoney:100}.
        sbf.append("for(var items:value_list){");
        sbf.append("  var map={};");
        sbf.append("  var length=key_list.length;");
        sbf.append("  for(var i=0;i<length;i++){");
        sbf.append("    var key=key_list[i];");
        sbf.append("    var value=items[i];");
        sbf.append("    var value=items[i];");
        sbf.append("    map[key]=value;");
        sbf.append("  }");
        sbf.append("  map.fmoney=items[length];");
        sbf.append("  list+=map;");
        sbf.append("}");

        sbf.append("return list;");
        return sbf.toString();
    }

    /**
     * Maps each parameter field name to the original spelling of the matching result field. Result
     * names are keyed in lower case, but parameter names are looked up as stored, so a parameter
     * matches only if its name is already lower case. Example: result "Entity" with parameter
     * "entity" gives entity→Entity, while parameter "Entity" finds nothing.
     */
    private Map<String, String> getFilterMap(DynamicObject etlTaskInfo) {
        Map<String, String> allDimMap = new HashMap<>(16);
        DynamicObjectCollection dims = etlTaskInfo.getDynamicObjectCollection("api_result");
        dims.forEach(dim -> {
            String s = allDimMap.put(dim.getString("result_field_name").toLowerCase(Locale.ROOT), dim.getString("result_field_name"));
        });

        Map<String, String> filterMap = new HashMap<>(16);
        DynamicObjectCollection params = etlTaskInfo.getDynamicObjectCollection("api_param");
        for (DynamicObject param : params) {
            String fieldName = param.getString("param_field_name");
            if (allDimMap.containsKey(fieldName)) {
                filterMap.put(fieldName, allDimMap.get(fieldName));
            }
        }

        return filterMap;
    }

    private String getApp(DynamicObject etlTaskInfo) {
        DynamicObject linkSrc = etlTaskInfo.getDynamicObject("linksrc");
        // With a self link the app comes from the task's "appsrc"; otherwise it is the app of the
        // multi data source "multidssrc".
        if (EPDMETLTaskHelper.isSelf(linkSrc)) {
            return etlTaskInfo.getString("appsrc");
        }

        DynamicObject multiDsSrc = etlTaskInfo.getDynamicObject("multidssrc");
        return multiDsSrc.getString("app");
    }

    protected String getCubeNum(DynamicObject etlTaskInfo, String app) {
        DynamicObject linkSrc = etlTaskInfo.getDynamicObject("linksrc");
        AppTypeEnum appTypeEnum = AppTypeEnum.getEnumByAppnum(app);
        boolean isEmr = appTypeEnum == AppTypeEnum.EMR;
        boolean isBgmd = EPDMETLTaskHelper.isBgmd(app);

        // Self link: EMR reads cubenumber from the business model found by "bizmodelsrcid" (empty
        // if none is found), BGMD uses shownumber of "modelsrc", and any other app uses number of
        // "modelsrc".
        if (EPDMETLTaskHelper.isSelf(linkSrc)) {
            if (isEmr) {
                DynamicObject bizModel = EPDMETLTaskHelper.qryBizModelById(etlTaskInfo.getLong("bizmodelsrcid"), AppTypeEnum.EMR.getAppNum());
                return bizModel != null ? bizModel.getString("cubenumber") : "";
            }

            if (isBgmd) {
                DynamicObject model = etlTaskInfo.getDynamicObject("modelsrc");
                return model.getString("shownumber");
            }

            DynamicObject model = etlTaskInfo.getDynamicObject("modelsrc");
            return model.getString("number");
        }

        // Other links load the full epdm_ds_multi record, because the referenced "multidssrc"
        // object is read only for its id here.
        DynamicObject multiDs = etlTaskInfo.getDynamicObject("multidssrc");
        DynamicObject multiDsFull = BusinessDataServiceHelper.loadSingle(multiDs.getLong("id"), "epdm_ds_multi");
        if (isEmr) {
            // EMR maps the record's biz model number to the cubenumber of the emr_bizmodel with
            // that number.
            String bizModelNum = multiDsFull.getString(EpdmDsMultiEnum.bizmodelnum.s());
            DynamicObject bizModel = QueryServiceHelper.queryOne("emr_bizmodel", "cubenumber",
                    new QFilter[]{new QFilter("number", "=", bizModelNum)});
            return bizModel.getString("cubenumber");
        }

        if (isBgmd) {
            return multiDsFull.getString(EpdmDsMultiEnum.modelnum.s());
        }

        // For apps other than EMR and BGMD, the stored model number is matched against an
        // epbs_model's shownumber, and that model's number is returned.
        String modelNum = multiDsFull.getString(EpdmDsMultiEnum.modelnum.s());
        DynamicObject model = QueryServiceHelper.queryOne("epbs_model", "number", new QFilter[]{new QFilter("shownumber", "=", modelNum)});
        return model.getString("number");
    }
}
