/*
 * Builds the grouping aggregation node that reads the source data model and counts one key column
 * into a target column "fid", writing to the default aggregation model resource. qrySrcModelPk
 * chooses that key column, preferring the timestamp field, then a "fid" field, then the first
 * source field.
 */
package kd.epm.epdm.business.etl.step;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.common.enums.DataQueryGroupActionEnum;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;
import kd.epm.epdm.business.etl.vo.iscx.field.MappingEntry;
import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;
import kd.epm.epdm.business.etl.vo.iscx.node.GroupingAggrMapping;
import kd.epm.epdm.business.etl.vo.iscx.node.NodeUtil;

/**
 * 分组聚合节点
 * <pre>
 *     对源数据的主键字段做全局计数聚合
 *
 * </pre>
 *
 */
public class GroupingAggrStep implements FlowStepInterface {
    /**
     * The node has a single mapping entry, which is marked global and not group-by. Its output id
     * is the same one ScriptLoadStep uses as its input.
     */
    @Override
    public GroupingAggrMapping genStepNode(DynamicObject etlTaskInfo) {
        GroupingAggrMapping aggrMapping = new GroupingAggrMapping(CatalogEnum.GroupingAggr);
        NodeUtil.setDataBase(aggrMapping, etlTaskInfo);
        aggrMapping.setInput(D.s(etlTaskInfo.get("datamodesrc_id")));
        aggrMapping.setOutput(D.s(EPDMETLTaskHelper.getDefaultAggrModelResId()));
        aggrMapping.setEmptyAggrSupported("1");
        aggrMapping.setMaxEntriesSize("60");
        aggrMapping.setIsGlobal("1");
        List<MappingEntry> mappingEntryList = new ArrayList<>(4);
        aggrMapping.setMappingEntries(mappingEntryList);
        MappingEntry mappingEntry = new MappingEntry();
        mappingEntryList.add(mappingEntry);
        String pkField = qrySrcModelPk(etlTaskInfo);
        mappingEntry.setSrcColumn(pkField);
        mappingEntry.setSrcDesc(pkField);
        mappingEntry.setTarColumn("fid");
        mappingEntry.setTarDesc("fid");
        mappingEntry.setIsGroupBy("0");
        mappingEntry.setAggrExpr(DataQueryGroupActionEnum.COUNT.name());
        return aggrMapping;
    }

    /**
     * 获取主键字段名称
     * @param etlTaskInfo etlTaskInfo
     * @return 时间戳字段、fid 或第一个结果字段
     */
    private String qrySrcModelPk(DynamicObject etlTaskInfo) {
        String tsField = etlTaskInfo.getString("ts_field");
        if (StringUtils.isNotEmpty(tsField)) {
            return tsField;
        }
        DynamicObjectCollection entries;
        // WebAPI and multi-datasource sources keep their fields in api_result, which is converted
        // to rows read through field_name; other sources use result_fields.
        if ("webapi".equals(etlTaskInfo.getString("sourcetype"))
                || EPDMETLTaskHelper.isMultiDsSrc(etlTaskInfo)
        ) {
            entries = EPDMETLTaskHelper.webApiFieldsToCollection(etlTaskInfo.getDynamicObjectCollection("api_result"));
        } else {
            entries = etlTaskInfo.getDynamicObjectCollection("result_fields");
        }
        if (entries != null && !entries.isEmpty()) {
            for (DynamicObject entry : entries) {
                // The match ignores case, but the lowercase "fid" is returned whatever the stored
                // case.
                if ("fid".equalsIgnoreCase(entry.getString("field_name"))) {
                    return "fid";
                }
            }
            // With no fid column, the first listed field is used; for example, fields [code,
            // amount] give "code".
            return entries.get(0).getString("field_name");
        }
        // Reached only when there is no timestamp field and the field list is null or empty.
        throw new KDBizException(ResManager.loadKDString("生成聚合节点错误","GroupingAggrStep_3",
                "epm-epml-business",new Object[0]));
    }
}
