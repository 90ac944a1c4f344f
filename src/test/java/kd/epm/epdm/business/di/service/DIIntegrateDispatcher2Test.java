/*
 * Runs whole integration jobs through DIIntegrateDispatcher2. Each test saves a task config from
 * DISeed with EPDMETLTaskHelper.saveDiConfig and fills a mid table with rows of one or more
 * batches. It then submits a run through run and checks the results. The successful tests expect
 * collectstatus "3" on the execution record, the failing ones "4". They also check the data
 * written to the target, whether a cube, a table or a check table, and the execution log and ETL
 * running status. The rows helper turns two-column query results into sorted maps, so whole
 * results can be compared with Map.of.
 */
package kd.epm.epdm.business.di.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.cache.helper.AppCacheServiceHelper;
import kd.epm.epbs.common.thread.EpbsThreadPools;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.business.HostTest;
import kd.epm.epdm.business.di.DISeed;
import kd.epm.epdm.business.di.datatrace.DataTrace2FromExService;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;
import kd.epm.epdm.business.fieldrange.BcmDimension;
import kd.epm.epdm.business.fieldrange.FieldRange;
import kd.epm.epdm.business.fieldrange.Item;
import kd.epm.epdm.business.fieldrange.MemberRange;

class DIIntegrateDispatcher2Test extends HostTest {

    /**
     * Defaults to app emr, DISeed's model and biz model, and scheme T01.
     */
    private static Long run(String batch) {
        return run(batch, "emr", DISeed.MODEL, DISeed.BIZMODEL, "T01");
    }

    /** Submits batch {@code batch} of the task's scheme, as the ETL run that loaded it (its running status) does, and waits for it. */
    private static Long run(String batch, String app, long model, long bizModel, String scheme) {
        // The batch string is parsed as a long for deployid, so a batch that is not numeric fails
        // here with NumberFormatException; state "R" marks the ETL run as running.
        save("epdm_etl_running_status", "deployid", Long.parseLong(batch), "state", "R", "createtime", new Date());
        IntegrateEntity entity = new IntegrateEntity();
        entity.setModel(Pair.onePair(model, ""));
        entity.setBusModel(Pair.onePair(bizModel, ""));
        // The scheme is given by number, with id 0.
        entity.setScheme(Pair.onePair(0L, scheme));
        entity.setApp(app);
        entity.setBatNo(batch);
        Long exeId = DIIntegrateDispatcher2.submitTaskDistribute(entity);
        // A timeout fails the test here rather than letting it check a half-finished run.
        assertTrue(EpbsThreadPools.awaitIdle(30_000));
        return exeId;
    }

    private static DynamicObject record(Long exeId) {
        return BusinessDataServiceHelper.loadSingle(exeId, "epdm_dischemeexecuterec");
    }

    /** Rows of a query as first column -> second column (numbers without trailing zeros). */
    private static Map<String, String> rows(String route, String sql, Object... params) {
        // The TreeMap sorts by the first column, and a repeated key keeps the last value. A
        // BigDecimal such as 150.00 becomes "150"; any other value goes through String.valueOf, so
        // a null becomes "null".
        Map<String, String> rows = new TreeMap<>();
        DB.query(DBRoute.of(route), sql, params, rs -> {
            while (rs.next()) {
                Object v = rs.getObject(2);
                rows.put(rs.getString(1), v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : String.valueOf(v));
            }
            // The callback returns nothing; the rows are gathered in the map it closes over.
            return null;
        });
        return rows;
    }

    @Test
    void midTableRowsAreMappedSummedAndWrittenToTheCube() {
        EPDMETLTaskHelper.saveDiConfig(DISeed.emrTask("1"));
        // Batch 77 has E01/1001 at 100 and 50 and E02/1002 at 30; the batch 78 row of 999 must not
        // appear.
        sql("epm.epdm", "insert into t_etl_mid values (1, '77', 'E01', '1001', 100), (2, '77', 'E01', '1001', 50),"
                + " (3, '77', 'E02', '1002', 30), (4, '78', 'E02', '1002', 999)");

        Long exeId = run("77");

        // the batch's rows, members mapped and summed per cell (batch 78 is not read)
        assertEquals("3", record(exeId).getString("collectstatus"));
        assertEquals("S", QueryServiceHelper.queryOne("epdm_etl_running_status", "state", null).getString("state"));
        // E01 sums to 150 after 1001 maps to 6001, and E02 keeps 30 under 6002; the keys join
        // Year, Period, Entity and Account.
        assertEquals(Map.of("FY2024|M01|E01|6001", "150", "FY2024|M01|E02|6002", "30"), rows("epm.olap",
                "select \"Year\" || '|' || \"Period\" || '|' || \"Entity\" || '|' || \"Account\", fmoney from CUBE01"));
    }

    @Test
    void aRowWhoseMemberDoesNotMapStaysInTheCheckTableWithItsMessage() {
        EPDMETLTaskHelper.saveDiConfig(DISeed.emrTask("1"));
        // 1003 has no mapping in this task.
        sql("epm.epdm", "insert into t_etl_mid values (1, '77', 'E01', '1001', 100), (2, '77', 'E01', '1003', 20)");

        Long exeId = run("77");

        assertEquals("3", record(exeId).getString("collectstatus"));
        // The check table used for FY2024 M01 is looked up by its route.
        String checkTable = QueryServiceHelper.queryOne("epdm_ditableroute", "comptable",
                new QFilter[]{new QFilter("year", "=", "FY2024"), new QFilter("period", "=", "M01")}).getString("comptable");
        // The matched row has status 1 and an empty message through coalesce; the row for 1003 has
        // status 0 and its message.
        assertEquals(Map.of("1001", "1:", "1003", "0:目标“Account维度”匹配失败。"), rows("epm.epdm",
                "select ffaccount_s, fmatchingstatus || ':' || coalesce(fmsg, '') from " + checkTable + " where fexecuteid = ?", exeId));
        // The run still ends with status 3 although one row failed; the log text starts with a
        // count of 1.
        assertTrue(QueryServiceHelper.queryOne("epdm_dischemeexecutelog", "error", null).getString("error").startsWith("集成条数：1;"));
    }

    @Test
    void tableTargetGetsTheMappedRows() {
        EPDMETLTaskHelper.saveDiConfig(DISeed.tableTask());
        // Three rows of batch 79, but the target gets only X1 and X2, so A3 is not carried over.
        sql("epm.epdm", "insert into t_etl_mid2 values (1, '79', 'A1', 10), (2, '79', 'A2', 20), (3, '79', 'A3', 30)");

        // A table target runs with no app and with model and biz model 0.
        Long exeId = run("79", "", 0L, 0L, "T02");

        assertEquals("3", record(exeId).getString("collectstatus"));
        assertEquals(Map.of("X1", "10", "X2", "20"), rows("epm.epdm", "select fnumber, famount from t_etl_tar"));
    }

    @Test
    void extendedCmModelIsClearedInItsRangeAndGetsTheRowsWithTheirTrace() {
        // With parameter DIisOpenDataTrace set to 1 for model 0, the run is expected to leave a
        // trace that the last assertion finds.
        save("epbs_paramsetting", "model", 0L, "number", "DIisOpenDataTrace", "value", "1");
        EPDMETLTaskHelper.saveDiConfig(DISeed.cmExtTask());
        // C1 rows give 10 + 5 = 15 for E01/6001 after mapping.
        sql("epm.epdm", "insert into t_etl_mid3 values (1, '80', 'E01', '1001', 'C1', 10), (2, '80', 'E01', '1001', 'C1', 5),"
                + " (3, '80', 'E01', '1002', 'C2', 7)");
        // The E01 row (OLD, 99) lies in the task's clear range, while E02 (KEEP, 1) lies outside
        // it.
        sql("epm.olap", "create table CMEXT01 (\"Entity\" varchar(40), \"Year\" varchar(40), \"Period\" varchar(40), \"Account\" varchar(40),"
                + " \"Customer\" varchar(40), \"Amount\" decimal(19,2))",
                "insert into CMEXT01 values ('E01', 'FY2024', 'M01', '6001', 'OLD', 99), ('E02', 'FY2024', 'M01', '6001', 'KEEP', 1)");

        Long exeId = run("80", "cm", 6L, 9L, "T03");

        assertEquals("3", record(exeId).getString("collectstatus"));
        // the clear range (entity E01) was emptied before the rows were written; E02 kept its data
        assertEquals(Map.of("E01|6001|C1", "15", "E01|6002|C2", "7", "E02|6001|KEEP", "1"), rows("epm.olap",
                "select \"Entity\" || '|' || \"Account\" || '|' || \"Customer\", \"Amount\" from CMEXT01"));
        // The cell includes the Amount written for it, 15.
        Map<String, String> cell = new HashMap<>(Map.of("Entity", "E01", "Scenario", "Actual", "Year", "FY2024", "Period", "M01",
                "Process", "IRpt", "Currency", "CNY", "AuditTrail", "EntityInput", "Account", "6001", "Customer", "C1", "Amount", "15"));
        // The trace found for the written cell carries this run's execution id.
        assertEquals(exeId, new DataTrace2FromExService(6L, 9L).queryDataTraceFrom(cell).getEi());
    }

    @Test
    void aClearRangeThatCannotBeReadFailsTheRunAndDeletesNothing() {
        // The clear range lists Entity E01 with scope 10 and Account 6001, serialized as a JSON
        // list of Item. The run is expected to fail parsing it, with a message naming T03.
        DynamicObject task = DISeed.cmExtTask();
        BcmDimension entity = new BcmDimension("Entity", "Entity", false);
        MemberRange e01 = new MemberRange();
        e01.setMemberNumber("E01");
        e01.setScope(10);
        entity.setValList(List.of(e01));
        BcmDimension account = new BcmDimension("Account", "Account", false);
        FieldRange is6001 = new FieldRange();
        is6001.setValue("6001");
        account.setValList(List.of(is6001));
        task.set("clearrangevalue", ObjectSerialUtil.toJson4Nested(List.of(entity, account), List.class, Item.class));
        SaveServiceHelper.save(new DynamicObject[]{task});
        EPDMETLTaskHelper.saveDiConfig(task);
        // E01/6002 and E02/6001 must both survive the failed run.
        sql("epm.epdm", "insert into t_etl_mid3 values (1, '80', 'E01', '1001', 'C1', 10)");
        sql("epm.olap", "create table CMEXT01 (\"Entity\" varchar(40), \"Year\" varchar(40), \"Period\" varchar(40), \"Account\" varchar(40),"
                + " \"Customer\" varchar(40), \"Amount\" decimal(19,2))",
                "insert into CMEXT01 values ('E01', 'FY2024', 'M01', '6002', 'OLD', 99), ('E02', 'FY2024', 'M01', '6001', 'KEEP', 1)");

        Long exeId = run("80", "cm", 6L, 9L, "T03");

        assertEquals("4", record(exeId).getString("collectstatus"));
        String error = QueryServiceHelper.queryOne("epdm_dischemeexecutelog", "error", null).getString("error");
        assertTrue(error.contains("解析数据清理范围出错T03"), error);
        // The cube is unchanged: nothing was deleted and no row was written.
        assertEquals(Map.of("E01|6002|OLD", "99", "E02|6001|KEEP", "1"), rows("epm.olap",
                "select \"Entity\" || '|' || \"Account\" || '|' || \"Customer\", \"Amount\" from CMEXT01"));
    }

    @Test
    void extendedEmrModelGetsTheRowsWithTheirExtendedFields() {
        EPDMETLTaskHelper.saveDiConfig(DISeed.emrExtTask());
        // The extended mid table has an extra Customer column that is carried to the cube.
        sql("epm.epdm", "insert into t_etl_mid values (1, '81', 'E01', '1001', 100, 'C1'), (2, '81', 'E01', '1001', 50, 'C1'),"
                + " (3, '81', 'E02', '1002', 30, 'C2')");

        Long exeId = run("81");

        assertEquals("3", record(exeId).getString("collectstatus"));
        assertEquals(Map.of("E01|6001|C1", "150", "E02|6002|C2", "30"), rows("epm.olap",
                "select \"Entity\" || '|' || \"Account\" || '|' || \"Customer\", \"Amount\" from CUBE01"));
    }

    @Test
    void aRunThatCannotReadItsMidTableFailsWithTheMessage() {
        EPDMETLTaskHelper.saveDiConfig(DISeed.emrTask("1"));
        // With the mid table gone, the run cannot read its rows.
        sql("epm.epdm", "drop table t_etl_mid");

        Long exeId = run("82");

        assertEquals("4", record(exeId).getString("collectstatus"));
        DynamicObject log = QueryServiceHelper.queryOne("epdm_dischemeexecutelog", "error,collectorstate", null);
        assertEquals("4", log.getString("collectorstate"));
        // The error ends with a message naming scheme T01 and table t_etl_mid.
        assertTrue(log.getString("error").endsWith("集成方案“T01”的导入表“t_etl_mid”不存在。"), log.getString("error"));
        // The ETL running status becomes F both in its entity and in the app cache key for batch
        // 82.
        assertEquals("F", QueryServiceHelper.queryOne("epdm_etl_running_status", "state", null).getString("state"));
        assertEquals("F", AppCacheServiceHelper.getString("epdm_etl_running_status:82"));
    }

    @Test
    void eliminationEntriesAreMappedIntoTheCheckTableAndPushed() {
        EPDMETLTaskHelper.saveDiConfig(DISeed.entriesTask());
        // These rows have string ids and carry every member of the cell themselves.
        sql("epm.epdm", "insert into t_etl_mid5 values ('a1', '83', 'FY2024', 'M01', 'E01', '1001', 'Actual', 'CNY', 'IRpt', 'EntityInput', 10),"
                + " ('a2', '83', 'FY2024', 'M01', 'E02', '1002', 'Actual', 'CNY', 'IRpt', 'EntityInput', 20)");

        // Entries run under model 6 with biz model 0.
        Long exeId = run("83", "cm", 6L, 0L, "T05");

        assertEquals("3", record(exeId).getString("collectstatus"));
        String checkTable = QueryServiceHelper.queryOne("epdm_ditableroute", "comptable", null).getString("comptable");
        // Both entries match (status 1) with entity, account and scenario mapped into the check
        // table.
        assertEquals(Map.of("E01|6001|Actual", "1", "E02|6002|Actual", "1"), rows("epm.epdm", "select fentity_t || '|' || faccount_t"
                + " || '|' || fscenario_t, fmatchingstatus from " + checkTable + " where fexecuteid = ?", exeId));
        // the mapped entries are handed on to be pushed as elimination entries of the batch
        assertEquals("83", QueryServiceHelper.queryOne("epml_elttaskprocess_e", "billno", null).getString("billno"));
    }
}
