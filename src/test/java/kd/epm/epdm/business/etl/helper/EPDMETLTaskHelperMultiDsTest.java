/*
 * Covers deployment of tasks whose source or target is a multi-dimensional model. deployMultiDsSrc
 * turns the task's api_param rows into a web API query script and a dependency on the api_query
 * web API. deployMultiDsTarget creates a middle table, its data model and a form from the task's
 * result fields. cmSourceTask builds an unsaved source task. The results are reloaded by the
 * task's primary key after each deploy call.
 */
package kd.epm.epdm.business.etl.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.orm.HostStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.database.DbMetaDataUtils;
import kd.epm.epbs.common.database.EpbsDataSourceFactory;
import kd.epm.epbs.common.database.ModelUtils;
import kd.epm.epbs.common.form.CustomizedFormBuilder;
import kd.epm.epdm.business.HostTest;

class EPDMETLTaskHelperMultiDsTest extends HostTest {

    /**
     * Each given name becomes a single-value api_param row, and api_result always lists the same
     * five dimensions; the task is not saved here.
     */
    private static DynamicObject cmSourceTask(String... params) {
        DynamicObject link = save("isc_database_link", "number", "epdm_epml", "database_type", "self");
        DynamicObject cm = save("epbs_model", "number", "CM01", "shownumber", "CM01");
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("epdm_etl_task");
        task.set("number", "S01");
        task.set("sourcetype", "multids");
        task.set("linksrc", link);
        task.set("appsrc", "cm");
        task.set("modelsrc", cm);
        for (String p : params) {
            DynamicObject row = task.getDynamicObjectCollection("api_param").addNew();
            row.set("param_field_name", p);
            row.set("param_is_multiple", false);
        }
        for (String d : new String[]{"Entity", "Account", "Year", "Period", "Scenario"}) {
            task.getDynamicObjectCollection("api_result").addNew().set("result_field_name", d);
        }
        return task;
    }

    @Test
    void deployMultiDsSrcGeneratesTheWebApiQueryScript() {
        save("isc_apic_webapi", "id", 2190744244187084800L, "number", "api_query");
        // Year, Period and Scenario become fixed dimensions, and Entity becomes a filter.
        DynamicObject task = cmSourceTask("Year", "Period", "Scenario", "Entity");

        EPDMETLTaskHelper.deployMultiDsSrc(task);

        DynamicObject saved = BusinessDataServiceHelper.loadSingle(task.getPkValue(), "epdm_etl_task");
        DynamicObjectCollection depends = saved.getDynamicObjectCollection("web_api_depends");
        assertEquals("api_query", depends.get(0).getString("depens_api_alias"));
        assertEquals(2190744244187084800L, depends.get(0).getDynamicObject("depence_api").getLong("id"));
        String script = saved.getString("query_script_tag");
        // The checks compare exact fragments with their spaces, so any change in the script's
        // layout breaks them.
        assertTrue(script.startsWith("var params_data={  \"appNum\":\"cm\",  \"modelNum\":\"CM01\","), script);
        // The fixed dimensions keep the api_param order and read lower-cased param names.
        assertTrue(script.contains("\"fixDim\":{      \"Year\":params.year,      \"Period\":params.period,      \"Scenario\":params.scenario    }"), script);
        // Entity goes into filters with scope "50", again taking its value from the lower-cased
        // param.
        assertTrue(script.contains("\"filters\":[      {        \"dim\":\"Entity\",        \"scope\":\"50\",        \"val\":params.entity      }    ]"), script);
        assertTrue(script.contains("var api_result= api_query(params_data);"));
        // Deploy also lower-cases the stored param names: Entity at index 3 becomes entity.
        assertEquals("entity", saved.getDynamicObjectCollection("api_param").get(3).getString("param_field_name"));

        // Without all four of the required params the deploy throws KDBizException with this
        // message.
        KDBizException missing = assertThrows(KDBizException.class,
                () -> EPDMETLTaskHelper.deployMultiDsSrc(cmSourceTask("Year", "Period")));
        assertEquals("查询参数须包含财年、期间、情景、组织。", missing.getMessage());
    }

    @Test
    void deployMultiDsTargetCreatesTheMiddleTableModelAndForm() {
        HostStore.localized("epdm_dm", "name");
        // Seeds the resource type, the self link and the catalog that the target deploy uses.
        save("iscx_resource_type", "id", "DataModel.Table", "number", "DataModel.Table");
        save("isc_database_link", "number", "epdm_epml", "name", "EPDM", "database_type", "self", "source_app", "epm");
        save("iscx_catalog", "id", 7686577343970153157L, "number", "etl", "name", "采集", "type", "Common");
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("epdm_etl_task");
        task.set("number", "M01");
        task.set("name", "多维采集");
        task.set("tartype", "multids");
        task.set("sourcetype", "table");
        // org.number contains a dot and becomes the column forg_number.
        for (String f : new String[]{"fnumber:varchar", "org.number:varchar", "famount:decimal"}) {
            DynamicObject r = task.getDynamicObjectCollection("result_fields").addNew();
            r.set("field_name", f.split(":")[0]);
            r.set("field_label", f.split(":")[0]);
            r.set("data_type", f.split(":")[1]);
        }

        EPDMETLTaskHelper.deployMultiDsTarget(task);

        // Columns get an f prefix where one is missing and underscores for dots, then fid,
        // fbatchno, fcreatetime and fcollecttask follow; the table is t_etl_ plus the lower-cased
        // task number.
        assertEquals(List.of("fnumber", "forg_number", "famount", "fid", "fbatchno", "fcreatetime", "fcollecttask"),
                DbMetaDataUtils.columnList(EpbsDataSourceFactory.getDataSource("epm.epdm", true), "t_etl_m01"));
        DynamicObject mid = BusinessDataServiceHelper.loadSingle(task.getPkValue(), "epdm_etl_task").getDynamicObject("datamodelmid");
        // The data model number is the table name followed by @ and the route.
        assertEquals("t_etl_m01@epm.epdm", mid.getString("number"));
        // Field index 3 is fid, the primary key, placed right after the three result fields.
        assertTrue(ModelUtils.getDataModelDetails(mid).getJSONArray("fields").getJSONObject(3).getBooleanValue("is_primary_key"));
        assertTrue(EPDMETLTaskHelper.qryDefaultAggrModel() != null);
        // The form number is the table name without its t_ prefix.
        CustomizedFormBuilder form = CustomizedFormBuilder.loadFormModelMeta("etl_m01");
        assertEquals("t_etl_m01", form.getTableName());
        // The form lists its own key and then every column except fid.
        assertEquals(List.of("etl_m01", "fnumber", "forg_number", "famount", "fbatchno", "fcreatetime", "fcollecttask"),
                form.getEntityMeta().getItems().stream().map(EntityItem::getKey).collect(Collectors.toList()));
    }
}
