/*
 * Registers create, update and delete requests against a table data model and checks how each
 * changes t_cud. The test also checks that validity rejects a view model and an unknown model id
 * with distinct messages. Each request goes through registered(), which stores it and reads it
 * back by the returned id, so every action runs on the stored copy.
 */
package kd.epm.epdm.business.datamodel.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.mservice.EPDMCUDRequest;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epdm.business.HostTest;

/** Records of a data model's table are created, updated and deleted by registered requests. */
class DataModelCURDServiceHelperTest extends HostTest {

    private static EPDMCUDRequest registered(String model, String action, EPDMFilter... filters) {
        EPDMCUDRequest request = new EPDMCUDRequest();
        request.setModel(model);
        request.setApp("epdm");
        request.setAction(action);
        request.setFilters(new ArrayList<>(List.of(filters)));
        long id = DataModelCURDServiceHelper.createCUDid(request);
        List<EPDMCUDRequest> stored = DataModelCURDServiceHelper.toRequest(id, EPDMCUDRequest.class);
        // Exactly one request must be stored under the new id.
        assertEquals(1, stored.size());
        return stored.get(0);
    }

    private static List<String> rows() {
        return DB.query(DBRoute.of("epm.epdm"), "select fid, fname, famount, fdate from t_cud order by fname", null, rs -> {
            List<String> out = new ArrayList<>();
            while (rs.next()) {
                // Each row becomes "id>0|name|amount|date", so generated ids can be compared
                // without knowing their values; the amount is rendered with toPlainString, so 1.5
                // reads as 1.50 under the column's scale of 2.
                out.add((rs.getLong(1) > 0) + "|" + rs.getString(2) + "|" + rs.getBigDecimal(3).toPlainString() + "|" + rs.getDate(4));
            }
            return out;
        });
    }

    @Test
    void requestsCreateUpdateAndDeleteRowsOfTheModelTable() {
        save("isc_database_link", "number", "epdm_epml", "name", "EPDM", "database_type", "self");
        save("epdm_dm", "id", 700L, "number", "cud", "type", "DataModel.Table", "table", "t_cud");
        save("epdm_dm", "id", 701L, "number", "cud_view", "type", "DataModel.View", "table", "v_cud");
        // fid is the only primary field of the model.
        Object[][] fields = {{"fid", "long", true}, {"fname", "varchar", false}, {"famount", "decimal", false}, {"fdate", "datetime", false}};
        for (Object[] f : fields) {
            save("epdm_dm_preset", "mainmodel", 700L, "field", f[0], "datatype", f[1], "isprimary", f[2]);
        }
        // The table must exist before any request runs, since the helper only writes rows into it.
        sql("epm.epdm", "create table t_cud (fid bigint primary key, fname varchar(20), famount decimal(18,2), fdate timestamp)");

        EPDMCUDRequest create = registered("700", "C");
        // The first row has no fid and an unknown column fother; it is still stored with a
        // positive id, and fother is dropped. The second row's null amount is read back as 0.00,
        // and its null date stays null.
        List<Map<String, Object>> newRows = List.of(map("fname", "a", "famount", "1.50", "fdate", "2024-01-31", "fother", "x"),
                map("fid", "5", "fname", "b", "famount", null, "fdate", null));
        assertEquals(2, DataModelCURDServiceHelper.create(create, 0L, newRows).get("count"));
        assertEquals(List.of("true|a|1.50|2024-01-31", "true|b|0.00|null"), rows());

        EPDMCUDRequest update = registered("700", "U", new EPDMFilter("fname", "=", "a"));
        // Only row a matches the filter; the integer 9 is stored as 9.00, and the unknown key
        // fnosuch is skipped.
        Map<String, Object> updated = DataModelCURDServiceHelper.update(update, 0L, map("famount", 9, "fnosuch", 1));
        assertEquals(1, updated.get("count"));
        assertEquals(List.of("true|a|9.00|2024-01-31", "true|b|0.00|null"), rows());

        // A delete without filters is refused with an exception, so the table cannot be cleared by
        // accident.
        KDBizException everything = assertThrows(KDBizException.class,
                () -> DataModelCURDServiceHelper.delete(registered("700", "D"), 0L));
        assertEquals("未设置更新条件，影响数据范围过大。", everything.getMessage());
        // The filter on fid 5 removes the row created with that explicit id.
        assertEquals(1, DataModelCURDServiceHelper.delete(registered("700", "D", new EPDMFilter("fid", "=", 5L)), 0L).get("count"));
        assertEquals(List.of("true|a|9.00|2024-01-31"), rows());

        // Model 701 is a view and 702 does not exist; each gets its own error.
        KDBizException view = assertThrows(KDBizException.class, () -> DataModelCURDServiceHelper.validity(registered("701", "C")));
        assertEquals("数据模型“cud_view”（DataModel.View）不支持写入数据。", view.getMessage());
        KDBizException missing = assertThrows(KDBizException.class, () -> DataModelCURDServiceHelper.validity(registered("702", "C")));
        assertEquals("不存在ID为702的数据模型。", missing.getMessage());
    }
}
