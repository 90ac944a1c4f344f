/*
 * Turns an ETL task's source-entity result fields into a script that flattens one entry (an
 * ENTRIES-typed field) into rows. The constructor loads the source data model's field descriptors
 * once, and dataTypeIsEntries checks names against them. getEntriesNameSet and getFieldNameSet
 * split "result_fields" into entry names and plain field names. isNeedToConvert tells a caller
 * whether a script is needed, and genScript builds it.
 */
package kd.epm.epdm.business.etl.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.common.util.IDataModelUtils;

public class EntityConvertToScriptService {
    private final DynamicObject etlTaskInfo;
    /**
     * JSON descriptors of the source data model's fields, each read for "field" and "data_type";
     * filled once in the constructor.
     */
    private final JSONArray srcFields;

    public EntityConvertToScriptService(DynamicObject taskInfo) {
        this.etlTaskInfo = taskInfo;
        Object entityId = IDataModelUtils.getEntityValue(etlTaskInfo, "datamodesrc", "id");
        DynamicObject entity = DataModelServiceHelper.get().queryDataModel(entityId);
        this.srcFields = DataModelServiceHelper.get().getDataModelFields(entity);
    }

    public static EntityConvertToScriptService getInstance(DynamicObject etlTaskInfo) {
        return new EntityConvertToScriptService(etlTaskInfo);
    }

    /**
     * Returns true only when the result fields refer to exactly one entry; no entry means no
     * conversion is needed, and two or more throw KDBizException.
     */
    public boolean isNeedToConvert() {
        Set<String> entryNameSet = getEntriesNameSet();
        if (entryNameSet.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("来源实体查询暂不支持查询多个数据分录。","EntityConvertToScriptService_1", "epm-epml-business"));
        }
        return entryNameSet.size() == 1;
    }

    public String genScript() {
        Set<String> entryNameSet = getEntriesNameSet();
        // Unlike isNeedToConvert, this returns an empty string for zero or several entries instead
        // of throwing.
        if (entryNameSet.size() != 1) {
            return "";
        }

        String entryName = entryNameSet.iterator().next();

        Set<String> fieldNameSet = getFieldNameSet();

        // Row body: copy each plain field from params, then put the i-th element of the entry
        // under the entry's name, then append the map to list. "$1" stands for the entry name
        // until the final replace. Example: entry "items" and field "billno" give
        // map["billno"]=params.billno and map["items"]=params.items[i].
        StringBuilder setFieldValue = new StringBuilder();
        setFieldValue.append("  var map={};").append("\n");
        for (String fieldName : fieldNameSet) {
            setFieldValue.append("  map[\"").append(fieldName).append("\"]=params.").append(fieldName).append(";").append("\n");
        }
        setFieldValue.append("  map[\"$1\"]=params.$1[i];").append("\n");
        setFieldValue.append("  list+=map;").append("\n");

        StringBuilder script = new StringBuilder();
        script.append("var list=[];").append("\n");
        script.append("if(params.$1 != null && params.$1.length>0){").append("\n");
        script.append("  for(var i=0; i<params.$1.length; i++) {").append("\n");
        script.append(setFieldValue);
        script.append("  };").append("\n");
        script.append("}else{").append("\n");
        // When the entry is null or empty, the same body runs once with "[i]" removed, so one row
        // is still emitted holding the whole entry value.
        script.append(setFieldValue.toString().replace("[i]", "")).append("\n");
        script.append("}").append("\n");
        script.append("return list;");

        return script.toString().replace("$1", entryName);
    }

    public Set<String> getEntriesNameSet() {
        Set<String> entryNameSet = new HashSet<>(4);
        DynamicObjectCollection resultFields = etlTaskInfo.getDynamicObjectCollection("result_fields");
        for (DynamicObject entry : resultFields) {
            String fieldName = entry.getString("field_name");
            // A name without a dot cannot refer to an entry; for "entry.sub" only the part before
            // the first dot is checked.
            if (!fieldName.contains(".")) {
                continue;
            }

            String prefix = fieldName.substring(0, fieldName.indexOf("."));
            if (dataTypeIsEntries(prefix)) {
                entryNameSet.add(prefix);
            }
        }

        return entryNameSet;
    }

    private Set<String> getFieldNameSet() {
        Set<String> fieldNameSet = new HashSet<>(16);
        DynamicObjectCollection resultFields = etlTaskInfo.getDynamicObjectCollection("result_fields");
        for (DynamicObject entry : resultFields) {
            String fieldName = entry.getString("field_name");
            // Plain names are kept as they are. Dotted names add their prefix only when that
            // prefix is not an entry, so "org.number" and "org.name" add "org" once through the
            // set.
            if (!fieldName.contains(".")) {
                fieldNameSet.add(fieldName);
                continue;
            }

            String prefix = fieldName.substring(0, fieldName.indexOf("."));
            if (!dataTypeIsEntries(prefix)) {
                fieldNameSet.add(prefix);
            }
        }

        return fieldNameSet;
    }

    private boolean dataTypeIsEntries(String fieldName) {
        for (Object object : srcFields) {
            if (object instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) object;
                // The match on "field" is exact and case-sensitive; array elements that are not
                // JSONObject are skipped.
                if (jsonObject.getString("field").equals(fieldName) && "ENTRIES".equals(jsonObject.getString("data_type"))) {
                    return true;
                }
            }
        }
        return false;
    }
}
