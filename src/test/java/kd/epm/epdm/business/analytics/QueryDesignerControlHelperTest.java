/*
 * Shared sales fixtures for the analytics tests, plus a lifecycle test of a draft query.
 * seedSalesModel registers a model, its preset fields, a five-row t_sales table and a data link,
 * and salesDesign fills a designer page on that model. The test saves the design as a draft, runs
 * and counts it, narrows it with an extra filter, then deletes it.
 */
package kd.epm.epdm.business.analytics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epdm.business.HostTest;

class QueryDesignerControlHelperTest extends HostTest {

    /**
     * A fixed id lets other test classes add preset fields to the same model.
     */
    static final long MODEL = 7001L;

    /** A sales model (table t_sales on the app's route) with its fields, and the data link. */
    static DynamicObject seedSalesModel() {
        DynamicObject model = save("epdm_dm", "id", MODEL, "number", "sales", "name", "销售", "table", "t_sales");
        save("epdm_dm_preset", "mainmodel", MODEL, "field", "forg", "content", "组织", "datatype", "varchar");
        save("epdm_dm_preset", "mainmodel", MODEL, "field", "faccount", "content", "科目", "datatype", "varchar");
        save("epdm_dm_preset", "mainmodel", MODEL, "field", "famount", "content", "金额", "datatype", "decimal");
        // Row 2 is the only one on account 1002, so the design's account filter leaves four rows.
        sql("epm.epdm", "create table t_sales (fid bigint, forg varchar(10), faccount varchar(10), famount decimal(18,2))",
                "insert into t_sales values (1, 'A', '1001', 100), (2, 'A', '1002', 50), (3, 'B', '1001', 30),"
                        + " (4, 'A', '1001', 20), (5, 'C', '1001', 5)");
        // This link number, epdm_epml, is the one passed to count below.
        save("isc_database_link", "number", "epdm_epml", "database_type", "self");
        return model;
    }

    /** The designer page of a query on the sales model: org and amount of account 1001, largest amount first. */
    static FormDataModel salesDesign(DynamicObject model) {
        FormDataModel design = new FormDataModel("epdm_analyticsdesign_full");
        design.setValue("model", model);
        // An empty filter array loads the one link saved by seedSalesModel.
        design.setValue("link", BusinessDataServiceHelper.loadSingle("isc_database_link", new QFilter[0]));
        // Left empty here; QueryDesignerJobHelperTest sets them for a grouped run.
        design.setValue("gmethod", "");
        design.setValue("gparam", "");
        // The order of these rows gives the header order 组织, 金额.
        for (String[] f : new String[][]{{"forg", "组织", "varchar"}, {"famount", "金额", "decimal"}}) {
            int row = design.createNewEntryRow("fields");
            design.setValue("field", f[0], row);
            design.setValue("label", f[1], row);
            design.setValue("datatype", f[2], row);
        }
        int row = design.createNewEntryRow("filters");
        design.setValue("filter_field", "faccount", row);
        design.setValue("filter_compare", "=", row);
        design.setValue("filter_datatype", "varchar", row);
        design.setValue("filter_value", "1001", row);
        row = design.createNewEntryRow("orders");
        design.setValue("order_field", "famount", row);
        // Descending amount gives 100, 30, 20, 5.
        design.setValue("ordby", "DESC", row);
        return design;
    }

    @Test
    void draftQueryRunsCountsAndIsDeleted() {
        DynamicObject draft = QueryDesignerControlHelper.saveDraft(salesDesign(seedSalesModel()), 0L, true, false);
        // The saved draft carries status "2".
        assertEquals("2", draft.getString("status"));

        // the draft is found for the user and runs on the model's table
        LinkedList<String> headers = new LinkedList<>();
        // A null analysis makes the helper look up the user's draft; headers receives the field
        // labels, and each row is keyed by label.
        List<Map<String, Object>> rows = QueryDesignerControlHelper.queryData(null, 0L, null, headers, 1, 10, 0,
                false, null, null);
        assertEquals(List.of("组织", "金额"), headers);
        assertEquals(List.of("A:100", "B:30", "A:20", "C:5"), rows.stream()
                .map(r -> r.get("组织") + ":" + ((BigDecimal) r.get("金额")).stripTrailingZeros().toPlainString())
                .collect(Collectors.toList()));
        DynamicObject saved = QueryDesignerControlHelper.getFromDraft(null);
        // Counting through the link gives the same four rows.
        assertEquals(4, QueryDesignerControlHelper.count(saved, "epdm_epml", null));

        // a free filter narrows both; a value of the wrong type is refused
        QFilter[] onlyA = {new QFilter("forg", "=", "A")};
        // forg = A keeps rows 1 and 4 (100 and 20), so both query and count give 2.
        assertEquals(2, QueryDesignerControlHelper.queryData(saved, 0L, null, new LinkedList<>(), 1, 10, 0, false,
                onlyA, null).size());
        assertEquals(2, QueryDesignerControlHelper.count(saved, "epdm_epml", onlyA));
        // A non-numeric value compared with a decimal field is refused with KDBizException.
        assertThrows(KDBizException.class, () -> QueryDesignerControlHelper.queryData(saved, 0L, null,
                new LinkedList<>(), 1, 10, 0, false, new QFilter[]{new QFilter("famount", ">", "abc")}, null));

        // deleting marks it deleted under a new number, so no draft is left to run
        QueryDesignerControlHelper.deleteAnalysis(List.of(saved.getLong("id")));
        // Loaded again to see the delete: status "3" and a number with the prefix "1_".
        DynamicObject deleted = BusinessDataServiceHelper.loadSingle(saved.getLong("id"), "epdm_analysis");
        assertEquals("3", deleted.getString("status"));
        assertTrue(deleted.getString("number").startsWith("1_"));
        // With the draft deleted, the lookup by null yields null rather than an empty list.
        assertNull(QueryDesignerControlHelper.queryData(null, 0L, null, new LinkedList<>(), 1, 10, 0, false, null, null));
    }
}
