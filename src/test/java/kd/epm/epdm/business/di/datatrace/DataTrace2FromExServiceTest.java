/*
 * Tests that DataTrace2FromExService stores trace-from records for cells of extended model 8 under
 * model 5 and finds them again by cell. Writing takes two calls on one writer: saveCellDataTemp
 * once for each cell, then saveCellDataPremanent for the batch. The test then waits for
 * EpbsThreadPools to go idle before it queries. A lookup matches on the cell's members, so a
 * changed Customer member finds nothing and a missing one throws.
 */
package kd.epm.epdm.business.di.datatrace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.thread.EpbsThreadPools;
import kd.epm.epdm.business.HostTest;

class DataTrace2FromExServiceTest extends HostTest {

    @Test
    void tracesACellOfAnExtendedModelAndFindsItAgain() {
        // Model 5 gets the five dimensions plus Customer, which is mapped to field dim1.
        save("epbs_model", "id", 5L, "number", "CM01", "shownumber", "CM01");
        for (String dim : new String[]{"Entity", "Year", "Period", "Process", "Account"}) {
            save("epbs_dimension", "model", 5L, "number", dim, "name", dim);
        }
        save("epbs_dimension", "model", 5L, "number", "Customer", "name", "客户", "fieldmapped", "dim1");
        // The fields entries are added after the first save, so the extended model is saved again.
        DynamicObject ext = save("emr_bizmodel", "id", 8L, "model", 5L, "number", "EXT1");
        ext.getDynamicObjectCollection("fields").addNew().set("number", "Account");
        DynamicObject customer = ext.getDynamicObjectCollection("fields").addNew();
        customer.set("number", "Customer");
        customer.set("mddimtype", "2");
        SaveServiceHelper.save(new DynamicObject[]{ext});

        // The cell also carries Scenario, Currency and AuditTrail members, which are not seeded as
        // dimensions.
        Map<String, String> cell = new HashMap<>(Map.of("Entity", "E01", "Scenario", "Actual", "Year", "FY2024", "Period", "M01",
                "Process", "IRpt", "Currency", "CNY", "AuditTrail", "EntityInput", "Account", "1001", "Customer", "C01"));
        DataTraceFrom from = new DataTraceFrom();
        from.setF("2");
        from.setM("150.00");
        from.setSi(500L);
        from.setEi(600L);
        // The test reads back m ("150.00") and ei (600); f and si are written but not checked.
        DataTrace2FromExService writer = new DataTrace2FromExService(5L, 8L);
        writer.saveCellDataTemp(cell, from);
        writer.saveCellDataPremanent("now");
        // If the pool is not idle within 10 seconds, the query below may run before the record is
        // stored.
        EpbsThreadPools.awaitIdle(10_000);
        // With no filter, queryOne takes the single stored row, whose exeid is the ei of the
        // DataTraceFrom.
        DynamicObject stored = QueryServiceHelper.queryOne("epdm_didatatracefromx", "yearnumber,periodnumber,exeid", null);
        assertEquals("FY2024", stored.getString("yearnumber"));
        assertEquals(600L, stored.getLong("exeid"));

        // the cell as seen from the elimination process finds the trace of the reporting process
        Map<String, String> asked = new HashMap<>(cell);
        // Only Process changes, from IRpt to EIRpt; every other member stays as saved.
        asked.put("Process", "EIRpt");
        DataTraceFrom found = new DataTrace2FromExService(5L, 8L).queryDataTraceFrom(asked);
        assertEquals("150.00", found.getM());
        assertEquals(600L, found.getEi());

        Map<String, String> otherCustomer = new HashMap<>(cell);
        otherCustomer.put("Customer", "C02");
        // Customer is part of the match: the same cell with C02 has no trace, so the result is
        // null.
        assertNull(new DataTrace2FromExService(5L, 8L).queryDataTraceFrom(otherCustomer));
        Map<String, String> noCustomer = new HashMap<>(cell);
        noCustomer.remove("Customer");
        // A member missing from the cell throws KDBizException with a message naming Customer,
        // rather than returning null.
        KDBizException e = assertThrows(KDBizException.class, () -> new DataTrace2FromExService(5L, 8L).queryDataTraceFrom(noCustomer));
        assertEquals("维度Customer缺失参数。", e.getMessage());
    }

    /**
     * No dimensions are seeded here, and the cells have neither Account nor Customer.
     */
    @Test
    void savingCellsOfTwoPeriodsAgainReplacesTheirTraces() {
        save("epbs_model", "id", 5L, "number", "CM01", "shownumber", "CM01");
        save("emr_bizmodel", "id", 8L, "model", 5L, "number", "EXT1");
        Map<String, String> m01 = new HashMap<>(Map.of("Entity", "E01", "Scenario", "Actual", "Year", "FY2024", "Period", "M01",
                "Process", "IRpt", "Currency", "CNY", "AuditTrail", "EntityInput"));
        Map<String, String> m02 = new HashMap<>(m01);
        m02.put("Period", "M02");
        DataTraceFrom from = new DataTraceFrom();
        from.setEi(600L);
        // Each pass uses a new writer with the same two periods, so the second save must replace
        // the first one's rows.
        for (int i = 0; i < 2; i++) {  // the batch saved twice
            DataTrace2FromExService writer = new DataTrace2FromExService(5L, 8L);
            writer.saveCellDataTemp(m01, from);
            writer.saveCellDataTemp(m02, from);
            writer.saveCellDataPremanent("now");
            EpbsThreadPools.awaitIdle(10_000);
        }

        // Two rows ordered by period show that saving again left no duplicates.
        assertEquals(List.of("M01", "M02"), QueryServiceHelper.query("epdm_didatatracefromx", "periodnumber", null, "periodnumber")
                .stream().map(row -> row.getString("periodnumber")).collect(Collectors.toList()));
    }
}
