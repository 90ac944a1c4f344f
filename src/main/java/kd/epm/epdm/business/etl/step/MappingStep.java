/*
 * Builds the field mapping node that tells the flow how source columns feed target columns.
 * genStepNode first runs presetMappingValue, which rewrites aggr_fn on the task's mapping rows,
 * then takes one of two paths. For multi-datasource targets, or member maps whose target is not an
 * entries target, every source result field maps to a formatted mid-table column, with aggregation
 * from getAggrFnBySrcColumn plus generated fid and fcreatetime. Otherwise the stored mapping rows
 * are copied and given the VC rules they reference. Both paths end by adding a generated system
 * key column when the stored mappings lack it.
 */
package kd.epm.epdm.business.etl.step;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;
import kd.epm.epdm.business.etl.service.EntityConvertToScriptService;
import kd.epm.epdm.business.etl.vo.iscx.field.MappingEntry;
import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;
import kd.epm.epdm.business.etl.vo.iscx.node.FieldMapping;
import kd.epm.epdm.business.etl.vo.iscx.node.Node;
import kd.epm.epdm.business.etl.vo.iscx.node.NodeUtil;

/**
 * 字段映射节点
 * <pre>
 *   要先查询VC规则
 * </pre>
 *
 */
public class MappingStep implements FlowStepInterface {

    /**
     * Source columns skipped on the mid-table path; fid and fcreatetime are then supplied with
     * generated values by addCommonField.
     */
    private List<String> commonFields = Lists.newArrayList("fid","fcreatetime","id","createtime");

    @Override
    public Node genStepNode(DynamicObject etlTaskInfo) {
        // Must run first, because getAggrFnBySrcColumn reads aggr_fn from the same mapping rows
        // and so sees the "[1]" prefix added here.
        presetMappingValue(etlTaskInfo);
        FieldMapping fieldMapping = new FieldMapping(CatalogEnum.DataMapping);
        NodeUtil.setDataBase(fieldMapping, etlTaskInfo);
        fieldMapping.setMappingEntries(new ArrayList<>(16));

        if (EPDMETLTaskHelper.isMultiDsTarget(etlTaskInfo)
                || (EPDMETLTaskHelper.hasMemberMap(etlTaskInfo) && !EPDMETLTaskHelper.isEntriesTarget(etlTaskInfo))) {
            // WebAPI and multi-datasource sources list their columns under api_result with
            // result_field_name; others use result_fields with field_name.
            if (EPDMETLTaskHelper.isMultiDsSrc(etlTaskInfo) || EPDMETLTaskHelper.isWebAPISrc(etlTaskInfo)) {
                DynamicObjectCollection resultFields = etlTaskInfo.getDynamicObjectCollection("api_result");
                for (DynamicObject field : resultFields) {
                    String fieldName = field.getString("result_field_name");
                    if (commonFields.contains(fieldName)) {
                        continue;
                    }
                    fieldMapping.getMappingEntries().add(new MappingEntry().initByMultiDs(
                            fieldName, EPDMETLTaskHelper.formatMidTableFieldName(fieldName), getAggrFnBySrcColumn(etlTaskInfo,fieldName)));
                }
            } else {
                DynamicObjectCollection resultFields = etlTaskInfo.getDynamicObjectCollection("result_fields");
                for (DynamicObject field : resultFields) {
                    String fieldName = field.getString("field_name");
                    if (commonFields.contains(fieldName)) {
                        continue;
                    }
                    fieldMapping.getMappingEntries().add(new MappingEntry().initByMultiDs(
                            fieldName, EPDMETLTaskHelper.formatMidTableFieldName(fieldName), getAggrFnBySrcColumn(etlTaskInfo,fieldName)));
                }
            }
            addCommonField(fieldMapping);

        } else {
            // Stored-mappings path; with no rows, the node keeps an empty entry list plus the
            // optional system key.
            DynamicObjectCollection objects = etlTaskInfo.getDynamicObjectCollection("mapping_entries");
            if (null != objects && !objects.isEmpty()) {
                // One filter ORs together the vc_rule number of each row, so all referenced rules
                // load in a single query.
                QFilter filter = null;
                for (DynamicObject obj : objects) {
                    if (null == filter) {
                        filter = new QFilter("number", "=", obj.get("vc_rule"));
                    } else {
                        filter.or(new QFilter("number", "=", obj.get("vc_rule")));
                    }
                    fieldMapping.getMappingEntries().add(new MappingEntry().init(obj));
                }
                String selectFields = "number,name,info,src_field,tar_field,def_value,type,script_remark,script,script_tag,"
                        + "class_name,constant_entity.src,constant_entity.tar,constant_entity.desc,fields_mapping.tar_column,"
                        + "fields_mapping.tar_desc,fields_mapping.fixed_value,fields_mapping.src_column,fields_mapping.src_desc";
                DynamicObject[] vcObjects = BusinessDataServiceHelper.load("epdm_etl_vc_form", selectFields, new QFilter[]{filter});
                if (null != vcObjects) {
                    // Loaded rules are indexed by number, and each entry is given the task and
                    // this map through initVcRule.
                    Map<String, DynamicObject> objectMap = new HashMap<>(vcObjects.length);
                    for (DynamicObject obj : vcObjects) {
                        objectMap.put(obj.getString("number"), obj);
                    }
                    fieldMapping.getMappingEntries().forEach(entry -> entry.initVcRule(etlTaskInfo, objectMap));
                }
            }
        }
        addSysPkFieldMapping(etlTaskInfo, fieldMapping);
        return fieldMapping;
    }

    /**
     * fid gets the new_int_id expression and fcreatetime the now expression, both as fixed values
     * with no source column.
     */
    private void addCommonField(FieldMapping fieldMapping) {
        MappingEntry entry1 = new MappingEntry();
        entry1.setTarColumn("fid");
        entry1.setTarDesc("fid");
        entry1.setFixedValue("#{new_int_id()}");
        fieldMapping.getMappingEntries().add(entry1);
        MappingEntry entry2 = new MappingEntry();
        entry2.setTarColumn("fcreatetime");
        entry2.setTarDesc("fcreatetime");
        entry2.setFixedValue("#{now}");
        fieldMapping.getMappingEntries().add(entry2);
    }

    /**
     * 设置sys_pk
     * @param fieldMapping fieldMapping
     */
    private void addSysPkFieldMapping(DynamicObject etlTaskInfo, FieldMapping fieldMapping) {
        // The check reads the task's stored mapping rows, not the entries built in this node. The
        // key gets a new_int_id fixed value only when no stored row targets it.
        String sysPkField = EPDMETLTaskHelper.getSysPKField(etlTaskInfo);
        if (StringUtils.isNotEmpty(sysPkField) && !mappingTarContainField(etlTaskInfo,sysPkField)) {
            MappingEntry entry3 = new MappingEntry();
            entry3.setTarColumn(sysPkField);
            entry3.setTarDesc(sysPkField);
            entry3.setFixedValue("#{new_int_id()}");
            fieldMapping.getMappingEntries().add(entry3);
        }
    }

    /**
     * 检测目标表中是否含有字段
     * @param etlTaskInfo etlTaskInfo
     * @param checkField 待检测字段
     * @return 是否含有字段
     */
    private boolean mappingTarContainField(DynamicObject etlTaskInfo, String checkField) {
        // Returns true on the first row whose tar_column equals checkField exactly, with case
        // counted.
        DynamicObjectCollection mapping = etlTaskInfo.getDynamicObjectCollection("mapping_entries");
        for (DynamicObject entry : mapping) {
            if (entry.getString("tar_column").equals(checkField)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 设置字段映射中默认的聚合方式
     * @param etlTaskInfo etlTaskInfo
     */
    private void presetMappingValue(DynamicObject etlTaskInfo) {
        // Applies only when the helper reports an entity search that needs an added script; the
        // entries names come from EntityConvertToScriptService for this task.
        if (EPDMETLTaskHelper.isEntitySearchAndNeedAddScript(etlTaskInfo)) {
            Set<String> entriesFields = EntityConvertToScriptService.getInstance(etlTaskInfo).getEntriesNameSet();
            DynamicObjectCollection mappings = etlTaskInfo.getDynamicObjectCollection("mapping_entries");
            for (DynamicObject mapping : mappings) {
                String srcColumn = mapping.getString("src_column");
                // Only dotted source columns are checked; the text before the first dot is
                // compared with the entries names.
                if (!srcColumn.contains(".")) {
                    continue;
                }
                String prefix = srcColumn.substring(0,srcColumn.indexOf("."));
                if (entriesFields.contains(prefix)) {
                    // Example: src_column "items.qty", with items in the set and aggr_fn "sum",
                    // becomes "[1]::sum"; an empty aggr_fn becomes just "[1]". The stored mapping
                    // row itself is changed.
                    String aggrFn = mapping.getString("aggr_fn");
                    if (StringUtils.isEmpty(aggrFn)) {
                        mapping.set("aggr_fn", "[1]");
                    } else {
                        aggrFn = "[1]" + "::" + aggrFn;
                        mapping.set("aggr_fn", aggrFn);
                    }
                }
            }
        }

    }

    /**
     * 从field mapping中获取聚合方式
     * @param etlTaskInfo etlTaskInfo
     * @param srcColumn 字段名
     * @return 聚合方式
     */
    private String getAggrFnBySrcColumn(DynamicObject etlTaskInfo, String srcColumn) {
        // Returns the aggr_fn of the first stored mapping whose src_column equals the field, as
        // stored and possibly empty.
        DynamicObjectCollection objects = etlTaskInfo.getDynamicObjectCollection("mapping_entries");
        if (objects == null || objects.isEmpty()) {
            return "";
        }
        for (DynamicObject mapping : objects) {
            if (srcColumn.equals(mapping.getString("src_column"))) {
                return mapping.getString("aggr_fn");
            }
        }
        // 如果是获取Entity类型的字段
        if (srcColumn.contains(".")) {
            // An unmapped dotted field whose prefix names an entries collection defaults to "[1]",
            // the same prefix presetMappingValue adds; anything else gets "".
            Set<String> entriesFields = EntityConvertToScriptService.getInstance(etlTaskInfo).getEntriesNameSet();
            String prefix = srcColumn.substring(0,srcColumn.indexOf("."));
            if (entriesFields.contains(prefix)) {
                return "[1]";
            }
        }
        return "";
    }

}
