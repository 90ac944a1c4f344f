/*
 * Gives the abstract scheme service what it needs for table targets: the target type code "5" and
 * a parameter list. The list always names the target table, and for aggregating tasks it also
 * carries the group-by and aggregate column lists.
 */
package kd.epm.epdm.business.etl.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.business.di.bo.DISchemeParamBO;
import kd.epm.epdm.business.di.ctx.DIContextParam;
import kd.epm.epdm.business.di.util.StringUtils;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;

/**
 * 方案服务
 */
public class DISchemeBoTableService extends AbstractDISchemeBoService {

    public DISchemeBoTableService(DynamicObject etlTaskInfo) {
        super(etlTaskInfo);
    }

    @Override
    protected String getTargetType() {
        return "5";
    }

    @Override
    protected List<DISchemeParamBO> buildParamList() {
        DISchemeParamBO tarTable = new DISchemeParamBO();
        tarTable.setParamname(DIContextParam.TAR_TABLE);
      // The default table name is the p1 member of what DataModelPresetHelper returns for the
      // task's target data model ("datamodetar").
      tarTable.setDefaultvalue(DataModelPresetHelper.getTableByDatamodel(etlTaskInfo.getDynamicObject("datamodetar")).p1);

        List<DISchemeParamBO> paramBOList = new ArrayList<>(10);
        paramBOList.add(tarTable);

        boolean isAggr = etlTaskInfo.getBoolean("isaggr");
        String groupFields = etlTaskInfo.getString("groupfield");
        // Group and aggregate parameters are added only when "isaggr" is set and "groupfield" is
        // non-empty; otherwise the list holds just the target table. Example: groupfield "a,b"
        // gives GROUP_FIELD_LIST "a,b", and AGGR_FIELD_LIST is the tar_column values of the
        // mapping entries that EPDMETLTaskHelper.getAggrFields returns for ["a","b"], joined with
        // commas.
        if (isAggr && StringUtils.isNotEmpty(groupFields)) {
            // The split is on bare commas with no trimming, so "a, b" yields the names "a" and "
            // b".
            List<String> groupFieldList = Arrays.asList(groupFields.split(","));
            DynamicObjectCollection aggrFieldCollection = EPDMETLTaskHelper.getAggrFields(etlTaskInfo.getDynamicObjectCollection("mapping_entries"), groupFieldList);
            StringJoiner aggrFieldJoiner = new StringJoiner(",");
            aggrFieldCollection.forEach(aggrField -> aggrFieldJoiner.add(aggrField.getString("tar_column")));

            DISchemeParamBO groupFieldsBO = new DISchemeParamBO();
            groupFieldsBO.setParamname(DIContextParam.GROUP_FIELD_LIST);
            groupFieldsBO.setDefaultvalue(groupFields);
            paramBOList.add(groupFieldsBO);

            DISchemeParamBO aggrFieldsBO = new DISchemeParamBO();
            aggrFieldsBO.setParamname(DIContextParam.AGGR_FIELD_LIST);
            aggrFieldsBO.setDefaultvalue(aggrFieldJoiner.toString());
            paramBOList.add(aggrFieldsBO);
        }
        return paramBOList;
    }
}
