/*
 * Tests the SQL that the DI query services from DIDataQueryFactory build over a source table and a
 * check table for run 600. Each step follows the same pattern: buildDataSqlBatchBy selects the ids
 * of a batch or filter, buildDataSql fetches those rows, and queryData runs the SQL. The columns
 * come from scheme 500, with metric amount, and its dimension map account. So the test checks
 * which columns each step returns and in what order.
 */
package kd.epm.epdm.business.di.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.epm.epdm.business.HostTest;

class DIDataQueryFactoryTest extends HostTest {

    @Test
    void browsesSourceAndMatchedRowsOfARun() {
        // Run record 600 points to scheme 500, whose single metric is amount.
        save("epdm_discheme", "id", 500L, "number", "S1", "singlemetric", "amount");
        save("epdm_dischemeexecuterec", "id", 600L, "scheme", 500L);
        DynamicObject dimMap = save("epdm_didimmap", "scheme", 500L, "number", "account");
        dimMap.getDynamicObjectCollection("isdimmapsrcentry").addNew().set("srcdimensionnum", "account");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{dimMap});
        // Row 3 is batch B2 and check row 13 belongs to run 601, so the filters below must leave
        // both out.
        sql("epm.epdm",
                "create table t_di_src (fid bigint primary key, fbatchno varchar(20), account varchar(20), amount decimal(19,2), fnote varchar(20))",
                "insert into t_di_src values (1, 'B1', '1001', 10, 'x'), (2, 'B1', '1002', 20, 'y'), (3, 'B2', '1001', 30, 'z')",
                "create table t_di_cp (fidnew bigint primary key, fexecuteid bigint, fmatchingstatus varchar(2), faccount_s varchar(20),"
                        + " faccount_t varchar(20), famount_s decimal(19,2), famount_sum_s decimal(19,2), fmsg varchar(200), folapstatus varchar(2))",
                "insert into t_di_cp values (11, 600, '1', '1001', '6001', 10, 10, null, '0'),"
                        + " (12, 600, '0', '1002', null, 20, 20, '成员未映射', '0'), (13, 601, '1', '1001', '6001', 30, 30, null, '0')");
        DBRoute route = DBRoute.of("epm.epdm");
        IDIDataQueryService service = DIDataQueryFactory.getDataQueryService("DI_MID");

        // step 1: the batch's source rows, with the mapped source fields and the metric
        Set<Long> srcIds = ids(service.queryData(service.buildDataSqlBatchBy(route, "step1", "t_di_src", "t_di_cp", 600L, null, Map.of("batNo", "B1"))), "fid");
        assertEquals(Set.of(1L, 2L), srcIds);
        List<Map<String, Object>> src = rows(service.queryData(service.buildDataSql(route, "step1", "t_di_src", "t_di_cp", 600L, srcIds, null)));
        assertEquals(2, src.size());
        // fnote is not mapped, so only the mapped field, the metric and fid are returned.
        assertEquals(Set.of("account", "amount", "fid"), src.get(0).keySet());

        // step 2: the run's rows that did not match, with source and target members and the message
        Set<Long> failed = ids(service.queryData(service.buildDataSqlBatchBy(route, "step2", "t_di_src", "t_di_cp", 600L, "fmatchingstatus = '0'", null)), "fidnew");
        assertEquals(Set.of(12L), failed);
        List<Map<String, Object>> matched = rows(service.queryData(service.buildDataSql(route, "step2", "t_di_src", "t_di_cp", 600L, failed, null)));
        // The LinkedHashMap keeps the SQL's column order; famount_sum_s and folapstatus are not
        // part of this step.
        assertEquals(List.of("fmatchingstatus", "famount_s", "faccount_s", "faccount_t", "fmsg", "fidnew"), new ArrayList<>(matched.get(0).keySet()));
        assertEquals("1002", matched.get(0).get("faccount_s"));
        assertEquals("成员未映射", matched.get(0).get("fmsg"));

        // step 3 of a data-table run: target members and summed metric
        IDIDataQueryService table = DIDataQueryFactory.getDataQueryService("DI_TABLE");
        // Step 3 of DI_TABLE returns the id, the target member, the message and the OLAP status,
        // and no source columns.
        List<Map<String, Object>> summed = rows(table.queryData(table.buildDataSql(route, "step3", "t_di_src", "t_di_cp", 600L, Set.of(11L), null)));
        assertEquals(List.of("fidnew", "faccount_t", "fmsg", "folapstatus"), new ArrayList<>(summed.get(0).keySet()));
        assertEquals("6001", summed.get(0).get("faccount_t"));
    }

    /**
     * Reads one column of each row as a Long; repeated values collapse, since the result is a set.
     */
    private static Set<Long> ids(DataSet ds, String field) {
        Set<Long> ids = new HashSet<>();
        for (Row row : ds) {
            ids.add(row.getLong(field));
        }
        return ids;
    }

    /**
     * Each row becomes a map in the column order of the row meta, so tests can compare key order
     * as well as values.
     */
    private static List<Map<String, Object>> rows(DataSet ds) {
        List<Map<String, Object>> rows = new ArrayList<>();
        String[] names = ds.getRowMeta().getFieldNames();
        for (Row row : ds) {
            Map<String, Object> m = new java.util.LinkedHashMap<>();
            for (String n : names) {
                m.put(n, row.get(n));
            }
            rows.add(m);
        }
        return rows;
    }
}
