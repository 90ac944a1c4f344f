/*
 * Tests that a draft design saved through QueryDesignerControlHelper.saveDraft, grouping by
 * organisation and summing a text quantity column, yields per-organisation sums or raises a
 * KDBizException when queried through queryData. Each test builds its design with
 * saveSumOfQuantityByOrg and then makes the same queryData call, so the SQL value written into the
 * quantity column is the only thing that differs between them.
 */
package kd.epm.epdm.business.analytics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.mvc.form.FormDataModel;
import kd.epm.epdm.business.HostTest;

class QueryDesignerJobHelperTest extends HostTest {

    @Test
    void groupedQueryRunsAsComputeJob() {
        // Writes '9', '10' or '1' into each row by fid; the expected sums show A's rows adding up
        // to 19 while B and C each hold a single '1'.
        saveSumOfQuantityByOrg("case fid when 1 then '9' when 4 then '10' else '1' end");

        List<Map<String, Object>> rows = QueryDesignerControlHelper.queryData(null, 0L, null, new LinkedList<>(), 1, 10, 0,
                false, null, null);

        Map<Object, String> sums = new TreeMap<>();
        // Passing each sum through BigDecimal and toPlainString compares it as a decimal string,
        // whatever type the row returns; the TreeMap keys sums by organisation so the check
        // ignores row order.
        rows.forEach(r -> sums.put(r.get("组织"), new BigDecimal(String.valueOf(r.get("sum_数量"))).toPlainString()));
        assertEquals(Map.of("A", "19", "B", "1", "C", "1"), sums);
    }

    @Test
    void aFailedComputeJobIsReportedNotReturnedAsNoRows() {
        // 'n/a' cannot be read as a number, so the SUM has to fail inside the job.
        saveSumOfQuantityByOrg("'n/a'");

        // The failure must come out as an exception; an empty row list here would hide it.
        assertThrows(KDBizException.class, () -> QueryDesignerControlHelper.queryData(null, 0L, null, new LinkedList<>(), 1, 10, 0,
                false, null, null));
    }

    /** A draft design summing a text quantity column, set to the given SQL value, by organisation. */
    private static void saveSumOfQuantityByOrg(String quantity) {
        FormDataModel design = QueryDesignerControlHelperTest.salesDesign(QueryDesignerControlHelperTest.seedSalesModel());
        save("epdm_dm_preset", "mainmodel", QueryDesignerControlHelperTest.MODEL, "field", "fqty", "content", "数量",
                "datatype", "varchar");
        // Adds the column and fills every row with the same SQL expression in one call.
        sql("epm.epdm", "alter table t_sales add column fqty varchar(10)", "update t_sales set fqty = " + quantity);
        int row = design.createNewEntryRow("fields");
        design.setValue("field", "fqty", row);
        design.setValue("label", "数量", row);
        design.setValue("datatype", "varchar", row);
        // Marks the varchar column as numeric for the SUM set below.
        design.setValue("isnumber", true, row);
        design.setValue("group_field", "forg", design.createNewEntryRow("groups"));
        design.setValue("gmethod", "SUM");
        design.setValue("gparam", "fqty");
        QueryDesignerControlHelper.saveDraft(design, 0L, true, false);
    }
}
