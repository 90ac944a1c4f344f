package kd.epm.epdm.business.di.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import kd.epm.epbs.common.thread.EpbsThreadPools;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.business.HostTest;
import kd.epm.epdm.business.di.DISeed;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;

class DIIntegrateDispatcher2Test extends HostTest {

    private static Long run(String batch) {
        save("epdm_etl_running_status", "deployid", Long.parseLong(batch), "state", "R", "createtime", new java.util.Date());
        IntegrateEntity entity = new IntegrateEntity();
        entity.setModel(Pair.onePair(DISeed.MODEL, "EMR01"));
        entity.setBusModel(Pair.onePair(DISeed.BIZMODEL, "BM01"));
        entity.setScheme(Pair.onePair(0L, "T01"));
        entity.setApp("emr");
        entity.setBatNo(batch);
        Long exeId = DIIntegrateDispatcher2.submitTaskDistribute(entity);
        assertTrue(EpbsThreadPools.awaitIdle(30_000));
        return exeId;
    }

    private static DynamicObject record(Long exeId) {
        return BusinessDataServiceHelper.loadSingle(exeId, "epdm_dischemeexecuterec");
    }

    @Test
    void midTableRowsAreMappedSummedAndWrittenToTheCube() {
        DynamicObject task = DISeed.emrTask("1");
        EPDMETLTaskHelper.saveDiConfig(task);
        sql("epm.epdm", "insert into t_etl_mid values (1, '77', 'E01', '1001', 100), (2, '77', 'E01', '1001', 50),"
                + " (3, '77', 'E02', '1002', 30), (4, '78', 'E02', '1002', 999)");

        Long exeId = run("77");

        assertEquals("3", record(exeId).getString("collectstatus"), () -> String.valueOf(QueryServiceHelper.query("epdm_dischemeexecutelog", "error", null)));
        assertEquals("S", QueryServiceHelper.queryOne("epdm_etl_running_status", "state", null).getString("state"));
        Map<String, String> cube = new TreeMap<>();
        DB.query(DBRoute.of("epm.olap"), "select * from CUBE01", rs -> {
            while (rs.next()) {
                cube.put(rs.getString("Year") + "|" + rs.getString("Period") + "|" + rs.getString("Entity") + "|" + rs.getString("Account"),
                        rs.getBigDecimal("fmoney").stripTrailingZeros().toPlainString());
            }
            return null;
        });
        assertEquals(Map.of("FY2024|M01|E01|6001", "150", "FY2024|M01|E02|6002", "30"), cube);
    }

    @Test
    void aRowWhoseMemberDoesNotMapStaysInTheCheckTableWithItsMessage() {
        EPDMETLTaskHelper.saveDiConfig(DISeed.emrTask("1"));
        sql("epm.epdm", "insert into t_etl_mid values (1, '77', 'E01', '1001', 100), (2, '77', 'E01', '1003', 20)");

        Long exeId = run("77");

        assertEquals("3", record(exeId).getString("collectstatus"));
        String checkTable = QueryServiceHelper.queryOne("epdm_ditableroute", "comptable",
                new QFilter[]{new QFilter("year", "=", "FY2024"), new QFilter("period", "=", "M01")}).getString("comptable");
        Map<String, String> rows = new TreeMap<>();
        DB.query(DBRoute.of("epm.epdm"), "select ffaccount_s, fmatchingstatus, fmsg from " + checkTable + " where fexecuteid = ?",
                new Object[]{exeId}, rs -> {
                    while (rs.next()) {
                        rows.put(rs.getString(1), rs.getString(2) + ":" + rs.getString(3));
                    }
                    return null;
                });
        assertEquals(Map.of("1001", "1:null", "1003", "0:目标“Account维度”匹配失败。"), rows);
        assertTrue(QueryServiceHelper.queryOne("epdm_dischemeexecutelog", "error", null).getString("error").startsWith("集成条数：1;"));
    }
}
