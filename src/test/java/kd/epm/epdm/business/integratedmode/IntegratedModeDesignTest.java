/*
 * Tests how an integrated model's flow design is saved and read back. The JSON design of nodes and
 * edges is parsed into UiData and saved, which creates a data model row. Reading it back restores
 * the node types, summary types and filter values. An edited design saved from the design page
 * replaces the same configuration row. The test also checks that a duplicate model number is
 * refused and that an unknown model id reads back as an empty design.
 */
package kd.epm.epdm.business.integratedmode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epdm.business.HostTest;
import kd.epm.epdm.common.integratedmode.FlowNodeTypeEnum;
import kd.epm.epdm.common.integratedmode.GroupBySummaryTypeEnum;
import kd.epm.epdm.common.integratedmode.UiData;

class IntegratedModeDesignTest extends HostTest {

    /**
     * A Table node with two checked fields and a filter forg = 'A' feeds a Group node that groups
     * by forg and sums and averages famount. The JSON uses single quotes and unquoted keys, which
     * fastjson parses leniently.
     */
    static final String DESIGN = "{number:'sales_sum',name:'销售汇总',flowNodes:["
            + "{id:'n1',name:'销售',number:'t_sales',alias:'销售',aliasNumber:'JT1',type:'Table',modelType:'table',"
            + " table:{tableFields:[{id:'1',number:'forg',name:'组织',dataType:'varchar',fromTable:'JT1',checked:true},"
            + "  {id:'2',number:'famount',name:'金额',dataType:'decimal',fromTable:'JT1',checked:true}],"
            + "  filters:[{fieldNumber:'forg',dataType:'varchar',condition:'=',value:'A'}]}},"
            + "{id:'n2',name:'汇总',aliasNumber:'JT2',type:'Group',group:{"
            + " groupByFields:[{id:'1',number:'forg',dataType:'varchar',fromTable:'JT1',checked:true}],"
            + " summaryFields:[{id:'2',number:'famount',dataType:'decimal',fromTable:'JT1',checked:true,summaryType:['Sum','Average']}]}}],"
            + "flowEdges:[{id:'e1',source:'n1',target:'n2'}]}";

    @Test
    void designIsCreatedSavedAndReadBack() {
        UiData data = JSON.parseObject(DESIGN, UiData.class);
        // Returns the id of the newly created data model.
        Long modelId = IntegratedModeHelper.saveOrUpdateByLinkedModeId(data, "1001");

        DynamicObject model = QueryServiceHelper.queryOne("epdm_dm", "number,name,table,type",
                new QFilter("id", "=", modelId).toArray());
        assertEquals("sales_sum", model.getString("number"));
        // The physical table name is "t_epdm_" followed by the model number.
        assertEquals("t_epdm_sales_sum", model.getString("table"));
        UiData read = IntegratedModeHelper.getUiData(modelId);
        assertEquals(modelId.toString(), read.getId());
        assertEquals(2, read.getFlowNodes().size());
        assertEquals(FlowNodeTypeEnum.Group, read.getFlowNodes().get(1).getType());
        // Summary types are parsed into enums, keeping their order.
        assertEquals(java.util.List.of(GroupBySummaryTypeEnum.Sum, GroupBySummaryTypeEnum.Average),
                read.getFlowNodes().get(1).getGroup().getSummaryFields().get(0).getSummaryType());
        assertEquals("A", read.getFlowNodes().get(0).getTable().getFilters().get(0).getValue());

        // the design page saves an edited design over the same configuration row
        read.getFlowNodes().get(0).getTable().getFilters().get(0).setValue("B");
        read.getFlowNodes().remove(1);
        read.getFlowEdges().clear();
        FormShowParameter param = new FormShowParameter();
        // saveConfig takes the target model from the view's "datamodel" custom param.
        param.setCustomParam("datamodel", modelId);
        IntegratedModeHelper.saveConfig(new FormView(param, null), JSON.toJSONString(read));
        UiData again = IntegratedModeHelper.getUiData(modelId);
        assertEquals(1, again.getFlowNodes().size());
        assertEquals("B", again.getFlowNodes().get(0).getTable().getFilters().get(0).getValue());
        // Saving the edited design replaced the existing configuration row, so only one row
        // exists.
        assertEquals(1, QueryServiceHelper.query("epdm_dm_cps_model", "id", null).size());

        // a second model with the same number is refused; an unknown model reads as an empty design
        KDBizException e = assertThrows(KDBizException.class,
                () -> IntegratedModeHelper.saveOrUpdateByLinkedModeId(JSON.parseObject(DESIGN, UiData.class), "1001"));
        assertTrue(e.getMessage().contains("编码已存在"));
        // An id with no saved design returns an empty node list instead of throwing.
        assertTrue(IntegratedModeHelper.getUiData(42L).getFlowNodes().isEmpty());
    }
}
