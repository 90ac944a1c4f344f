/*
 * Builds the delete-type script load node that clears rows of the task's target table before new
 * data is loaded. genStepNode asks genDeleteDataScript for the script text. That method turns the
 * stored clear range into filter rows through convertRangeToCollection, adds the literal defaults
 * from getTargetFieldDefaultValueMap, and hands the rows to EtlDataViewHelper for the where
 * clause. When pre-clearing is off or no range is stored, the script only returns the NOP result,
 * so the node deletes nothing.
 */
package kd.epm.epdm.business.etl.step;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;
import kd.epm.epdm.business.etl.helper.EtlDataViewHelper;
import kd.epm.epdm.business.etl.vo.TableDataClearRange;
import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;
import kd.epm.epdm.business.etl.vo.iscx.node.Node;
import kd.epm.epdm.business.etl.vo.iscx.node.NodeUtil;
import kd.epm.epdm.business.etl.vo.iscx.node.ScriptLoad;
import kd.epm.epdm.business.vo.FilterEntityKey;
import kd.epm.epdm.common.util.IDataModelUtils;

/**
 * 业务数据清理脚本加载节点
 * <pre>
 *     按清理范围生成删除目标表数据的脚本加载节点
 *
 * </pre>
 *
 */
public class ClearDataScriptLoadStep implements FlowStepInterface {
    /**
     * Assembles the node: its input is the structure parameter id looked up by the task number,
     * and its output is fixed at "0".
     */
    @Override
    public Node genStepNode(DynamicObject etlTaskInfo) {
        ScriptLoad scriptLoad = new ScriptLoad(CatalogEnum.ScriptLoadDelete);
        NodeUtil.setDataBase(scriptLoad, etlTaskInfo);
        scriptLoad.setTimeout(300);
        scriptLoad.setScriptTitle(ResManager.loadKDString("EPM脚本加载","ScriptLoadStep_2", "epm-epml-business",new Object[0]));
        scriptLoad.setScript(genDeleteDataScript(etlTaskInfo));
        scriptLoad.setInput(D.s(EPDMETLTaskHelper.qryTaskStructParamId(etlTaskInfo.getString("number"))));
        scriptLoad.setOutput("0");
        return scriptLoad;
    }

    /**
     * 按清理范围生成删除目标表数据的脚本
     */
    private String genDeleteDataScript(DynamicObject etlTaskInfo) {
        boolean preClear = etlTaskInfo.getBoolean("preclear");
        String clearRangeValue = etlTaskInfo.getString("clearrangevalue");
        String sql = "";
        // Both the preclear flag and a non-empty range JSON are required; otherwise sql stays
        // empty and no delete statement is emitted.
        if (preClear && StringUtils.isNotEmpty(clearRangeValue)) {
            List<TableDataClearRange> rangeList = JSONUtils.parseArray(clearRangeValue,TableDataClearRange.class);
            if (CollectionUtils.isNotEmpty(rangeList)) {
                // Maps the helper's filter-row keys onto the columns set in
                // convertRangeToCollection; the keys with no matching column are given
                // "emptyfield".
                FilterEntityKey entityKey = new FilterEntityKey(
                        "field","comparetype","emptyfield","value","datatype","emptyfield","emptyfield","emptyfield");
                String whereValue = EtlDataViewHelper.getWhereFromFilterEntity(convertRangeToCollection(rangeList,etlTaskInfo), entityKey);
                // The table name is the number of the datamodetar entity, and the helper's clause
                // is appended after it unchanged.
                sql = String.format("delete from %s %s", IDataModelUtils.getEntityValue(etlTaskInfo,"datamodetar", "number"), whereValue);
            }
        }
        StringBuilder sbd = new StringBuilder();
        // Only a non-empty statement produces the execute_update call against $tar, with empty
        // params and types, so the delete text carries all its values inline.
        if (StringUtils.isNotEmpty(sql)) {
            sbd.append("var sql=").append("\"").append(sql).append("\";");
            sbd.append("var params ").append("=[];");
            sbd.append("var types ").append("=[];");
            sbd.append("var affected = execute_update($tar, sql, params, types);");
        }
        // Every script ends by returning the NOP result object, whether or not it deletes
        // anything.
        sbd.append("return {\"id\":0,\"type\":\"NOP\"};");
        return sbd.toString();
    }

    /**
     * 清理范围实体对象转成多条行记录的动态对象集合
     * @param rangeList TableDataClearRange 实例列表
     * @return DynamicObjectCollection
     */
    private DynamicObjectCollection convertRangeToCollection(List<TableDataClearRange> rangeList,DynamicObject etlTaskInfo) {
        // A blank epdm_cleardata_table object is created only to borrow the row type of its
        // filterentry collection, so the rows built here carry the fields the where-clause helper
        // reads.
        DynamicObject tableDataClearMd = BusinessDataServiceHelper.newDynamicObject("epdm_cleardata_table");
        DynamicObjectType dynamicObjectType = tableDataClearMd
                .getDynamicObjectCollection("filterentry").getDynamicObjectType();
        DynamicObjectCollection collection = new DynamicObjectCollection(dynamicObjectType, null);
        // One row per stored range, keeping its field, name, data type, compare type and value.
        for (TableDataClearRange range : rangeList) {
            DynamicObject dynamicObject = collection.addNew();
            dynamicObject.set("field", range.getField());
            dynamicObject.set("name", range.getName());
            dynamicObject.set("datatype", range.getDataType());
            dynamicObject.set("comparetype", range.getCompareType());
            dynamicObject.set("value", range.getValue());
        }
        Map<String,String> defaultValueMap = getTargetFieldDefaultValueMap(etlTaskInfo);
        // Target fields keyed by column name; when a name repeats, the first row is kept.
        Map<String,DynamicObject> targetFieldMap =etlTaskInfo.getDynamicObjectCollection("tar_fields")
                .stream().collect(Collectors.toMap(k->k.getString("field_name_tar"),v->v,(v1,v2)->v1));
        // Each literal default becomes an extra equality row. For example, mapping fixed_value
        // "ACT" on tar_column "fscenario" adds fscenario = ACT, so the delete is also limited to
        // rows carrying the constant the load writes.
        for (Map.Entry<String,String> entry : defaultValueMap.entrySet()) {
            DynamicObject targetObject = targetFieldMap.get(entry.getKey());
            // Defaults on columns absent from tar_fields are dropped, since their label and data
            // type come from that entry.
            if (targetObject == null) {
                continue;
            }
            DynamicObject dynamicObject = collection.addNew();
            dynamicObject.set("field", entry.getKey());
            dynamicObject.set("name", targetObject.getString("field_label_tar"));
            dynamicObject.set("datatype", targetObject.getString("data_type_tar"));
            dynamicObject.set("comparetype", "=");
            dynamicObject.set("value", entry.getValue());
        }

        return collection;
    }

    /**
     * 目标表默认值
     * @param etlTaskInfo entity
     * @return key->字段名，value->字段默认值
     */
    private Map<String,String> getTargetFieldDefaultValueMap(DynamicObject etlTaskInfo) {
        // Collects literal fixed values per target column; a later mapping row for the same column
        // overwrites an earlier one.
        Map<String,String> defaultValueMap = new HashMap<>(16);
        DynamicObjectCollection mappingEntry = etlTaskInfo.getDynamicObjectCollection("mapping_entries");
        for (DynamicObject entry : mappingEntry) {
            String targetField = entry.getString("tar_column");
            String defaultValue = entry.getString("fixed_value");
            // Empty values and values starting with "#{" are skipped. The mapping step writes
            // "#{now}" and "#{new_int_id()}" in that form, and only plain constants are turned
            // into delete conditions.
            if (StringUtils.isNotEmpty(defaultValue) && !defaultValue.startsWith("#{")) {
                defaultValueMap.put(targetField,defaultValue);
            }
        }
        return defaultValueMap;
    }
}
