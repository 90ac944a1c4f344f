/*
 * Exercises the data model catalogue from end to end. A table resource is built from collected
 * field details and read back as typed fields and a primary key. A second resource with the same
 * code in the same solution is rejected, and an integration resource is refreshed from preset
 * fields. The second test seeds presets with a nested entry field and resolves reference display
 * names from a data model and from a business entity. It then walks the table check from no DDL,
 * through a missing column, to success. Both tests set up rows and tables with the inherited save
 * and sql helpers before calling the helpers under test.
 */
package kd.epm.epdm.business.datamodel.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epdm.business.HostTest;
import kd.epm.epdm.common.entity.EPDMDataModelPreset;

/** The model catalogue (resources, their fields and tables) and the presets' reference display names. */
class DataModelServiceHelperTest extends HostTest {

    /**
     * Builds a detached field row for collectResourceDetails. The primary flag also sets required,
     * so in the call below fid is the only required field.
     */
    private static DynamicObject field(String field, String type, String label, boolean primary) {
        DynamicObject row = new DynamicObjectCollection().addNew();
        row.set("field", field);
        row.set("datatype", type);
        row.set("content", label);
        row.set("isprimary", primary);
        row.set("required", primary);
        return row;
    }

    @Test
    void resourcesAreCreatedUniquelyInTheirScopeWithTheirFields() {
        // Registers the resource type whose number createResourceWithParam is given below.
        save("iscx_resource_type", "id", "DataModel.Table", "number", "DataModel.Table");
        DynamicObject solution = save("iscx_catalog", "name", "EPM", "type", "Solution");
        // The module sits under the solution. The duplicate message expected later names the
        // solution, so codes are judged across the solution and not only inside one module.
        DynamicObject module = save("iscx_catalog", "name", "Sales", "type", "Module", "parent", solution);
        // Three fields: fid is the key, and fnumber and famount are plain.
        Map<String, Object> details = ResEditorUtil.collectResourceDetails(0L, "t_sales", "Sales",
                List.of(field("fid", "long", "ID", true), field("fnumber", "varchar", "Number", false), field("famount", "decimal", "Amount", false)));

        // Saves the resource under the module with a name map and an extra source_app parameter,
        // which the saved epdm_dm row is expected to carry.
        long id = ResEditorUtil.createResourceWithParam("DataModel.Table", "t_sales", Map.of("zh_CN", "销售"), "", module, details, map("source_app", "epm"));

        DataModelServiceHelper models = DataModelServiceHelper.get();
        JSONArray fields = models.getDataModelFields(id);
        // Types come back normalised while keeping input order: long stays long, varchar is
        // reported as string and decimal as bigdecimal.
        assertEquals(List.of("fid:long:true", "fnumber:string:false", "famount:bigdecimal:false"), fields.stream().map(JSONObject.class::cast)
                .map(f -> f.getString("field") + ":" + f.getString("data_type") + ":" + f.getBooleanValue("is_primary_key")).toList());
        // getPrimaryKeyField is handed a model row loaded with only its id column.
        assertEquals("fid", models.getPrimaryKeyField(QueryServiceHelper.queryOne("epdm_dm", "id", new QFilter("id", "=", id).toArray())));
        assertEquals("epm", QueryServiceHelper.queryOne("epdm_dm", "source_app", new QFilter("id", "=", id).toArray()).getString("source_app"));
        // Same type and code, now placed directly under the solution, which already holds the
        // module's t_sales, so creation must fail.
        KDBizException dup = assertThrows(KDBizException.class, () -> ResEditorUtil.createResourceWithParam("DataModel.Table", "t_sales",
                Map.of("zh_CN", "销售2"), "", solution, details, map()));
        // The message names the scope EPM and the repeated code t_sales.
        assertEquals("在“EPM”内已存在编码为（t_sales）的同类资源。", dup.getMessage());

        // the table resource of the integration platform is refreshed with the model's preset fields, "fid" first
        save("iscx_resource", "id", 900L, "type", "DataModel.Table", "details_tag", "{\"fields\":[]}");
        save("epdm_dm_preset", "datamodel", 900L, "field", "fnumber", "content", "Number", "datatype", "varchar");
        save("epdm_dm_preset", "datamodel", 900L, "field", "fname", "content", "Name", "datatype", "varchar");
        // The refresh reports its outcome through the msg entry of the returned map.
        assertEquals("success", DataModelPresetFormHepler.updateTableModel(900L).get("msg"));
        JSONObject tag = JSONObject.parseObject(BusinessDataServiceHelper.loadSingle(900L, "iscx_resource").getString("details_tag"));
        assertEquals(List.of("fid", "fnumber", "fname"), tag.getJSONArray("fields").stream().map(f -> ((JSONObject) f).getString("field")).toList());
        // The added fid is flagged as the primary key, while the preset fields follow in their
        // saved order.
        assertTrue(tag.getJSONArray("fields").getJSONObject(0).getBooleanValue("is_primary_key"));
        // Parentheses are dropped and the string is split just after each closing brace, so a
        // format such as #{fnumber}(#{fname}) yields the two placeholders. Their order is not
        // checked.
        assertEquals(Set.of("#{fnumber}", "#{fname}"), Set.of(tag.getString("digest_format").replaceAll("[()]", "").split("(?<=})")));
    }

    @Test
    void presetsGiveNestedFieldsReferenceNamesAndTableChecks() {
        // t_cust has no fentry column, which the column check near the end depends on.
        sql("epm.epdm", "create table t_cust (fid bigint, fnumber varchar(10), fname varchar(20))",
                "insert into t_cust values (1, 'C1', 'Acme'), (2, 'C2', 'Bolt')");
        DynamicObject cust = save("epdm_dm", "number", "t_cust", "name", "Customers");
        // Model 800 is the main model of the presets below: its table is t_cust, but it is flagged
        // as not existing.
        save("epdm_dm", "id", 800L, "table", "t_cust", "tableexists", false);
        DynamicObject entry = save("epdm_dm_preset", "datamodel", cust, "mainmodel", 800L, "field", "fentry", "datatype", "varchar", "content", "Entry");
        // fentry.fqty is tied to fentry through pid, which makes it a child rather than a
        // top-level field.
        save("epdm_dm_preset", "datamodel", cust, "mainmodel", 800L, "field", "fentry.fqty", "datatype", "integer", "pid", entry.getPkValue());
        save("epdm_dm_preset", "datamodel", cust, "mainmodel", 800L, "field", "fnumber", "datatype", "varchar", "isprimary", true);

        JSONArray fields = DataModelServiceHelper.get().getDataModelFields(cust.getPkValue());
        // Only top-level presets are listed, and the child appears inside fentry under its short
        // name.
        assertEquals(List.of("fentry", "fnumber"), fields.stream().map(f -> ((JSONObject) f).getString("field")).toList());
        assertEquals("fqty", fields.getJSONObject(0).getJSONArray("fields").getJSONObject(0).getString("field"));

        // A data model reference: ref is the model id, refField is the column matched against the
        // codes, and the show fields are joined with the symbol.
        EPDMDataModelPreset byModel = new EPDMDataModelPreset();
        byModel.setRefType("Datamodel");
        byModel.setRef(String.valueOf(cust.getPkValue()));
        byModel.setRefField("fnumber");
        byModel.setShowFields("[\"fnumber\",\"fname\"]");
        byModel.setRefSymbol(" ");
        // C9 matches no row and is simply absent from the multi-value result. C1 shows as "C1
        // Acme" because the two show fields are joined by a space.
        assertEquals(Map.of("C1", "C1 Acme", "C2", "C2 Bolt"), DataModelPresetHelper.qryRefShowNameMulti(byModel, List.of("C1", "C2", "C9")));
        save("bd_customer", "number", "K1", "name", "Kilo");
        EPDMDataModelPreset byEntity = new EPDMDataModelPreset();
        byEntity.setRefType("Entityobject");
        byEntity.setRef("bd_customer");
        byEntity.setRefField("number");
        byEntity.setShowFields("[\"name\"]");
        byEntity.setRefSymbol("/");
        // With a single show field the "/" symbol does not appear.
        assertEquals("Kilo", DataModelPresetHelper.qryRefShowName(byEntity, "K1"));
        // An unmatched code comes back unchanged from the single-value lookup.
        assertEquals("K2", DataModelPresetHelper.qryRefShowName(byEntity, "K2"));

        long custId = (Long) cust.getPkValue();
        // Before any import the main model's tableexists flag is false, so the check fails on the
        // model as a whole.
        KDBizException noDdl = assertThrows(KDBizException.class, () -> DataModelServiceHelper.get().checkTableExist(custId));
        assertEquals("数据模型未执行DDL。", noDdl.getMessage());
        // Model 801 claims its table exists, but names one that was never created.
        save("epdm_dm", "id", 801L, "table", "t_none@other", "tableexists", true);
        // Re-reads the existence of both main models from the database: 800 becomes true and 801
        // false, as asserted below.
        DataModelPresetFormHepler.initImportDataModel(Set.of(800L, 801L));
        // The map is keyed by the model id that was asked for. Here the two-argument overload is
        // called with null, and the one-argument one is used for 801.
        assertEquals(Map.of(custId, true), DataModelPresetHelper.getDataModelTableExistMap(List.of(custId), null));
        assertFalse(DataModelPresetHelper.getDataModelTableExistMap(List.of(801L)).get(801L));
        // Now the table exists, but the preset fentry has no column, so the error names that
        // field.
        KDBizException noColumn = assertThrows(KDBizException.class, () -> DataModelServiceHelper.get().checkTableExist(custId));
        assertEquals("字段“fentry”未执行DDL。", noColumn.getMessage());
        sql("epm.epdm", "alter table t_cust add fentry varchar(10)");
        // Once fentry exists the check returns true. The nested fqty needs no column of its own.
        assertTrue(DataModelServiceHelper.get().checkTableExist(custId));
    }
}
