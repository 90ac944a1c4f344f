/*
 * Checks how a user's grants on a main model restrict the data models whose presets point at it.
 * The first test hides fields and limits rows by org, both as an SQL where fragment and as a
 * QFilter, and shows that a model without a main model is left as it is. The second test covers
 * the catalogue filter. With no administrator record there is no filter. Once one exists, the
 * filter keeps models the user created or was granted through a permission set, optionally
 * narrowed to given catalogues.
 */
package kd.epm.epdm.business.dataperm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epdm.business.HostTest;

/** A user's grants on a data model hide fields, restrict records, and restrict the model catalogue. */
class DataModelPermHelperTest extends HostTest {

    /**
     * Permission model id shared by the administrator records and the permission set.
     */
    private static final long PERM_MODEL = 2002574111513845493L;

    /**
     * Saves an enabled grant for user 1 on the main model. The first item hides the
     * comma-separated fields, and each org adds an item filtering forg equal to that org.
     */
    private static void grant(long mainModel, String hiddenFields, String... orgs) {
        DynamicObject perm = BusinessDataServiceHelper.newDynamicObject("epbs_refmodelperm");
        perm.set("refmodel", mainModel);
        perm.set("users", "1");
        perm.set("enable", true);
        DynamicObjectCollection items = perm.getDynamicObjectCollection("items");
        items.addNew().set("fields", hiddenFields);
        for (String org : orgs) {
            DynamicObject item = items.addNew();
            item.set("filterfield", "forg");
            item.set("filtercp", "=");
            item.set("filtervalue", org);
        }
        SaveServiceHelper.save(new DynamicObject[]{perm});
    }

    @Test
    void grantsHideFieldsAndRestrictRecordsOfTheMainModel() {
        // The second test shows that restrictions apply only once such an administrator record
        // exists.
        save("epbs_model_admin", "model", PERM_MODEL, "user", 99L, "usertype", "user", "appnums", ",epdm,");
        for (String f : new String[]{"forg", "fname", "famount"}) {
            // The presets of data model 500 all point at main model 600, which is where the grant
            // is placed.
            save("epdm_dm_preset", "datamodel", 500L, "mainmodel", 600L, "field", f, "datatype", "varchar");
        }
        grant(600L, "famount,fname", "A", "B");
        sql("epm.epdm", "create table t_perm_data (forg varchar(10), fname varchar(10), famount decimal(10,2))",
                "insert into t_perm_data values ('A', 'a', 1), ('B', 'b', 2), ('C', 'c', 3)");

        // Of the three preset fields only forg stays visible. The returned map is keyed by the
        // visible field names.
        assertEquals(Set.of("forg"), DataModelPermHelper.filterFields(500L).keySet());
        // The list overload removes hidden entries in place, so the list must be mutable.
        List<Map<String, Object>> fields = new ArrayList<>(List.of(map("field", "forg"), map("field", "famount")));
        DataModelPermHelper.filterFields(500L, fields);
        assertEquals(List.of(map("field", "forg")), fields);

        // The caller's condition is combined with the org filter: A and B pass forg, and famount >
        // 1 then drops A, leaving B.
        String where = DataModelPermHelper.filterRecords(500L, "famount > 1");
        List<String> orgs = DB.query(DBRoute.of("epm.epdm"), "select forg from t_perm_data where " + where + " order by forg", null, rs -> {
            List<String> out = new ArrayList<>();
            while (rs.next()) {
                out.add(rs.getString(1));
            }
            return out;
        });
        assertEquals(List.of("B"), orgs);
        for (String org : new String[]{"A", "B", "C"}) {
            // Rows of a separate entity with a forg field, to apply the QFilter form of the same
            // restriction.
            save("perm_row", "forg", org);
        }
        QFilter filter = DataModelPermHelper.filterRecords(500L);
        // C fails the org filter. The query orders by forg.
        assertEquals(List.of("A", "B"), QueryServiceHelper.query("perm_row", "forg", filter.toArray(), "forg").stream()
                .map(r -> r.getString("forg")).toList());
        // a model nobody restricts, and a model without a main model, keep the query as it is
        assertEquals("1 = 1", DataModelPermHelper.filterRecords(700L, "1 = 1"));
        assertNull(DataModelPermHelper.filterFields(700L));
    }

    @Test
    void catalogueShowsGrantedAndOwnModelsToOthersThanAdministrators() {
        // 601 and 602 are in catalogue 10 and 603 in 11. Only 601 is created by user 1, the id the
        // grants use.
        save("epdm_dm", "id", 601L, "catalog", 10L, "creater_id", 1L);
        save("epdm_dm", "id", 602L, "catalog", 10L, "creater_id", 7L);
        save("epdm_dm", "id", 603L, "catalog", 11L, "creater_id", 7L);
        // Data model 50i points through its preset at main model 60i, and the filter selects data
        // model ids.
        for (long i = 1; i <= 3; i++) {
            save("epdm_dm_preset", "datamodel", 500L + i, "mainmodel", 600L + i, "field", "fid");
            save("epdm_dm", "id", 500L + i, "number", "t" + i);
        }
        assertNull(DataModelPermHelper.getDataModelListPermQFilter(null), "an administrator sees every model");

        save("epbs_model_admin", "model", PERM_MODEL, "user", 99L, "usertype", "user", "appnums", ",epdm,");
        // A permission set on dimension epdm_dm granting write on member 603.
        DynamicObject set = BusinessDataServiceHelper.newDynamicObject("epbs_permset");
        set.set("model", PERM_MODEL);
        set.set("biznum", "epdm_dm");
        set.set("dims", "epdm_dm");
        set.set("users", "");
        set.set("enable", true);
        DynamicObject value = set.getDynamicObjectCollection("values").addNew();
        value.set("memids", "603");
        value.set("write", true);
        SaveServiceHelper.save(new DynamicObject[]{set});

        QFilter all = DataModelPermHelper.getDataModelListPermQFilter(null);
        // 501 is kept because its main model 601 was created by user 1, and 503 because 603 is
        // granted. 502 is neither.
        assertEquals(Set.of(501L, 503L), ids(all));
        // Limiting to catalogue 10 drops 503, whose main model is in catalogue 11.
        assertEquals(Set.of(501L), ids(DataModelPermHelper.getDataModelListPermQFilter(List.of(10L))));
    }

    /**
     * Runs the filter against epdm_dm and collects the matching ids in ascending order.
     */
    private static Set<Long> ids(QFilter filter) {
        Set<Long> ids = new java.util.TreeSet<>();
        QueryServiceHelper.query("epdm_dm", "id", filter.toArray()).forEach(r -> ids.add(r.getLong("id")));
        return ids;
    }
}
