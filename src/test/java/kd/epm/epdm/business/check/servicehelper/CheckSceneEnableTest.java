/*
 * Runs a check scene's full lifecycle against the host store. Three template forms are deployed
 * first, then a scene with one custom voucher-line field is saved. Enabling it must create one
 * route record and five data models whose tables, forms and entity types carry the expected
 * columns and properties. The scene is then disabled, given a dimension field and enabled again,
 * which must keep the same balance table and five models while adding the new column. Finally,
 * deleting the scene's data models must remove every generated form. The helpers deploy template
 * forms, add scene field rows, read the bill status and list a table's columns through JDBC
 * metadata.
 */
package kd.epm.epdm.business.check.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.HostDatabase;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.form.CustomizedFormBuilder;
import kd.epm.epdm.business.HostTest;

/** Enabling a check scene builds its five data models (tables, models, forms) and its route; deleting removes the forms. */
class CheckSceneEnableTest extends HostTest {

    /**
     * Route keys that hold the five generated form numbers; after deletion, none of them may still
     * exist as metadata.
     */
    private static final String[] FORMS = {"voucherform", "balanceform", "elimreport", "checksumreportform", "checkdetailreportform"};

    @Test
    void enableBuildsModelsAndRoute() throws SQLException {
        // The templates must be deployed before enabling, because the generated summary, detail
        // and elimination tables are expected to contain their columns (billno becomes fbillno,
        // myamount becomes fmyamount).
        template("epml_chksum", "billno", TextField.class, "myamount", DecimalField.class);
        template("epml_chkdetail", "dseq", IntegerField.class);
        template("epml_elimrecord", "belongorg", TextField.class);
        DynamicObject scene = BusinessDataServiceHelper.newDynamicObject("epml_checkscenario");
        scene.set("number", "S1");
        scene.set("checktype", "0");
        scene.set("billstatus", "0");
        // The only custom field; its voucher_line category puts it on the voucher and report
        // tables, but the check further down keeps it off the balance table.
        field(scene, "voucher_line", "fproject", "项目");
        SaveServiceHelper.save(new DynamicObject[]{scene});
        long sceneId = scene.getLong("id");

        // The returned object's isEnable is asserted false; the stored bill status moving from 0
        // to 1 is what shows the enable took effect.
        assertFalse(CheckSceneServiceHelper.enableSceneInfo(sceneId, true).isEnable());
        assertEquals("1", status(sceneId));
        // The query has no filter, so it relies on the store holding only the route this enable
        // created.
        DynamicObject route = QueryServiceHelper.queryOne("epml_sceneroute", "*", null);
        assertEquals(sceneId, route.getLong("scene"));
        assertTrue(route.getString("voucherform").startsWith("epml_vcpool"));
        assertTrue(route.getString("balancetable").startsWith("t_epm_bl"));
        // Maps model id to table name; toMap throws on a duplicate id, so every model must have
        // its own id.
        Map<Long, String> models = QueryServiceHelper.query("epdm_dm", "id,table", null).stream()
                .collect(Collectors.toMap(m -> m.getLong("id"), m -> m.getString("table")));
        assertEquals(5, models.size());
        // Each pair is a route column holding a model id and the route column holding that model's
        // table; the model's recorded table must match the route's.
        for (String[] m : new String[][]{{"vouchermodel", "vouchertable"}, {"balancemodel", "balancetable"},
                {"elimmodel", "elimreporttable"}, {"checksummodel", "checksumreporttable"}, {"checkdetailmodel", "checkreportdetailtable"}}) {
            assertEquals(route.getString(m[1]), models.get(route.getLong(m[0])));
        }
        // the tables carry the scene's fields: its custom one, the preset dimensions, metrics and system fields
        assertTrue(columns(route.getString("vouchertable")).containsAll(
                Set.of("fid", "fentity", "fperiod", "faccount", "flcp", "fproject", "fdebitlocal", "fgroupkey")));
        Set<String> balance = columns(route.getString("balancetable"));
        assertTrue(balance.containsAll(Set.of("fid", "fbasecurrency", "fbpbalance_d", "fbcendingbalance_s", "srcperiod", "checktmpl", "diff")));
        assertFalse(balance.contains("fproject"));     // a voucher line field is no balance dimension
        assertTrue(columns(route.getString("checksumreporttable")).containsAll(Set.of("fid", "fbillno", "fmyamount", "fproject")));
        assertTrue(columns(route.getString("checkreportdetailtable")).containsAll(Set.of("fid", "fdseq", "fmainrecordid")));
        assertTrue(columns(route.getString("elimreporttable")).containsAll(Set.of("fid", "fbelongorg", "faccount", "fgroupkey")));
        // and the forms on them are deployed; template references become base data fields
        EntityMetadata balanceForm = (EntityMetadata) MetadataDao.readMeta(
                MetadataDao.getIdByNumber(route.getString("balanceform"), MetaCategory.Entity), MetaCategory.Entity);
        // get() throws when no checktmpl item exists, so this lookup also asserts that the field
        // is present.
        BasedataField tmplField = (BasedataField) balanceForm.getItems().stream()
                .filter(i -> "checktmpl".equals(i.getKey())).findFirst().get();
        assertEquals("epml_checktmpl", tmplField.getBaseEntityId());
        // the generated forms' entity types: template and own fields on their columns; the summary form (and the
        // elimination form, from itself) gets the detail form's fields as its "detail" entry
        MainEntityType detail = EntityMetadataCache.getDataEntityType(route.getString("checkdetailreportform"));
        assertEquals(route.getString("checkreportdetailtable"), detail.getAlias());
        assertEquals("fdseq", detail.getProperty("dseq").getAlias());
        assertEquals("fmainrecordid", detail.getProperty("mainrecord").getAlias());
        assertEquals("fproject", detail.getProperty("fproject").getAlias());
        // Entry properties are named d_ plus the detail form's key, so dseq becomes d_dseq and
        // fproject becomes d_fproject.
        assertTrue(entry(route.getString("checksumreportform")).containsAll(Set.of("d_dseq", "d_mainrecord", "d_fproject")));
        assertTrue(entry(route.getString("elimreport")).containsAll(Set.of("d_belongorg", "d_faccount")));

        // disabled, given a new dimension and enabled again: the same models gain the field
        CheckSceneServiceHelper.enableSceneInfo(sceneId, false);
        assertEquals("0", status(sceneId));
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(sceneId, "epml_checkscenario");
        field(stored, "dimension", "fregion", "地区");
        SaveServiceHelper.save(new DynamicObject[]{stored});
        // Clears the thread cache so the second enable reads the scene with its new dimension.
        ThreadCache.clear();
        CheckSceneServiceHelper.enableSceneInfo(sceneId, true);
        // Re-enabling must reuse the balance table recorded earlier, so the column checks below
        // look at the table that was built the first time.
        assertEquals(route.getString("balancetable"), QueryServiceHelper.queryOne("epml_sceneroute", "*", null).getString("balancetable"));
        // Still five models, so the second enable updates the existing models instead of adding
        // new ones.
        assertEquals(5, QueryServiceHelper.query("epdm_dm", "id", null).size());
        assertTrue(columns(route.getString("balancetable")).contains("fregion"));
        assertTrue(columns(route.getString("elimreporttable")).contains("fregion"));

        // deleting the scene's data models removes its forms
        CheckDDLServiceHelper.delSceneDataModel(sceneId);
        for (String form : FORMS) {
            // Each generated form number must be gone; the route key is passed as the failure
            // message.
            assertFalse(MetadataDao.checkNumber(route.getString(form)), form);
        }
    }

    /** A platform template form the generated forms extend, deployed with the given fields (column f + key). */
    @SuppressWarnings("unchecked")
    private static void template(String form, Object... keyTypes) {
        CustomizedFormBuilder b = new CustomizedFormBuilder();
        b.setFormNumber(form);
        b.setTableName("t_" + form);
        b.createNewMetadata();
        // keyTypes alternates field key and field class, so it must have even length and is read
        // two entries at a time.
        for (int i = 0; i < keyTypes.length; i += 2) {
            // The key serves as both name and key, and its column is "f" plus the key, so billno
            // is stored in fbillno.
            b.addEntityField((Class<? extends Field>) keyTypes[i + 1], null, (String) keyTypes[i], (String) keyTypes[i], "f" + keyTypes[i], null);
        }
        // Deployed only after every field has been added, so the deployed form contains all of
        // them.
        b.deployMetadata();
    }

    /** The fields of a form's "detail" entry. */
    private static Set<String> entry(String form) {
        // The cast requires the form to have a "detail" property that is an entry; the names of
        // the entry's row properties are returned.
        EntryProp entry = (EntryProp) EntityMetadataCache.getDataEntityType(form).getProperty("detail");
        return entry.getDynamicCollectionItemPropertyType().getProperties().stream().map(p -> p.getName()).collect(Collectors.toSet());
    }

    /**
     * Adds a varchar row with label "1" to the scene's fields collection; the category decides
     * which generated tables get the column.
     */
    private static void field(DynamicObject scene, String category, String key, String name) {
        DynamicObject f = scene.getDynamicObjectCollection("fields").addNew();
        f.set("fieldtype", category);
        f.set("field", key);
        f.set("label", "1");
        f.set("content", name);
        f.set("datatype", "varchar");
    }

    private static String status(long sceneId) {
        return QueryServiceHelper.queryOne("epml_checkscenario", "billstatus", new QFilter("id", "=", sceneId).toArray())
                .getString("billstatus");
    }

    private static Set<String> columns(String table) throws SQLException {
        Set<String> names = new HashSet<>();
        try (Connection c = HostDatabase.connection("epm.epdm")) {
            // Metadata lookups match table names by case, and some databases store unquoted names
            // in upper case, so both spellings are tried; lowercasing the results makes either
            // match land on the same set entries.
            for (String t : List.of(table, table.toUpperCase())) {
                try (ResultSet rs = c.getMetaData().getColumns(null, null, t, "%")) {
                    while (rs.next()) {
                        names.add(rs.getString("COLUMN_NAME").toLowerCase());
                    }
                }
            }
        }
        return names;
    }
}
