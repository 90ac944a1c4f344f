/*
 * Publishes one serialized data integration batch message and checks two results: its rows are
 * matched into the comparison table, and the batch status row is updated. The message pairs a
 * content map (model, scheme, app and batch number) with a parameter map (execution id, offset,
 * batch number, mark and batch type). The work runs on a thread pool, so the test waits for the
 * pool to go idle before reading results. With EpdmDIMqMsgRecordSize at 2 and offset 2, only rows
 * 3 and 4 of source batch 77 are expected in the comparison table.
 */
package kd.epm.epdm.business.mq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.mq.publisher.MQCommonPublisher;
import kd.epm.epbs.common.thread.EpbsThreadPools;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epdm.business.HostTest;
import kd.epm.epdm.business.di.DISeed;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;

/** A batch of a data integration run, published as AbstractDIIntegrateService.batchDistribute does it. */
class MQConsumerFacadeTest extends HostTest {

    private static final long EXE_ID = 555L;

    @Test
    void diBatchMessageMatchesItsRowsAndUpdatesTheBatchStatus() {
        // EpdmDIMqMsgRecordSize is set to 2, matching the two rows the batch is expected to
        // report.
        save("epbs_paramsetting", "model", 0L, "number", "EpdmDIMqMsgRecordSize", "value", "2");
        EPDMETLTaskHelper.saveDiConfig(DISeed.emrTask("1"));
        DynamicObject scheme = QueryServiceHelper.queryOne("epdm_discheme", "id,number,targtype,singlemetric,textfield",
                new QFilter[]{new QFilter("number", "=", "T01")});
        // Batch 77 has four source rows and batch 78 has one; the batch 78 row must not show up.
        // The status table starts with one row in status 1 for execution 555, mark m1 and batch 1.
        sql("epm.epdm", "insert into t_etl_mid values (1, '77', 'E01', '1001', 100), (2, '77', 'E01', '1001', 50),"
                        + " (3, '77', 'E02', '1002', 30), (4, '77', 'E02', '1003', 20), (5, '78', 'E02', '1002', 999)",
                "create table t_epdm_dibatchstatus (fid bigint, fexecuteid bigint, fmark varchar(100), fscheme bigint,"
                        + " fbatchnumber int, fstatus varchar(10), fdatasize int, fmatchtime bigint, fsavetime bigint, fmsg varchar(2000))",
                "insert into t_epdm_dibatchstatus (fid, fexecuteid, fmark, fscheme, fbatchnumber, fstatus)"
                        + " values (1, " + EXE_ID + ", 'm1', " + scheme.getLong("id") + ", 1, '1')");

        Map<String, Object> content = new HashMap<>(map("modelId", DISeed.MODEL, "modelName", "EMR01", "busModelId", DISeed.BIZMODEL,
                "busModelName", "BM01", "schemeId", scheme.getLong("id"), "schemeName", "T01", "app", "emr", "batNo", "77"));
        // org, year and period are sent as empty maps.
        content.put("org", new HashMap<String, List<String>>());
        content.put("year", new HashMap<String, List<String>>());
        content.put("period", new HashMap<String, List<String>>());
        Map<String, Object> param = new HashMap<>(map("singlemetric", scheme.getString("singlemetric"), "textfield",
                scheme.getString("textfield"), "targtype", scheme.getString("targtype"), "exeId", EXE_ID, "offset", 2,
                "batchNumber", 1, "mark", "m1", "batchType", "match", "convertTable", null));
        Map<String, Map<String, Object>> mqMap = new HashMap<>(Map.of("contentMap", content, "paramMap", param));

        String id = MQCommonPublisher.publishDIDataIntegrationBat(ObjectSerialUtil.toByteSerialized(mqMap));
        // Waits up to 30 seconds for the pool, so results are read only after the work has
        // settled.
        assertTrue(EpbsThreadPools.awaitIdle(30_000));

        assertEquals(MQCommonPublisher.ACKED, MQCommonPublisher.ackState(id));
        // Expects status 2, data size 2 and an empty message. A null fmsg would concatenate as
        // "null" here, so the column must hold an empty string.
        assertEquals("2|2|", DB.query(DBRoute.of("epm.epdm"), "select fstatus, fdatasize, fmsg from t_epdm_dibatchstatus",
                rs -> rs.next() ? rs.getString(1) + "|" + rs.getInt(2) + "|" + rs.getString(3) : ""));
        // The comparison table name is looked up from the table route for FY2024 and M01 rather
        // than being fixed.
        String checkTable = QueryServiceHelper.queryOne("epdm_ditableroute", "comptable",
                new QFilter[]{new QFilter("year", "=", "FY2024"), new QFilter("period", "=", "M01")}).getString("comptable");
        Map<String, String> rows = new TreeMap<>();
        DB.query(DBRoute.of("epm.epdm"), "select ffaccount_s, faccount_t, fmatchingstatus from " + checkTable + " where fexecuteid = ?",
                new Object[]{EXE_ID}, rs -> {
                    while (rs.next()) {
                        rows.put(rs.getString(1), rs.getString(2) + ":" + rs.getString(3));
                    }
                    return null;
                });
        // Accounts 1002 and 1003 come from rows 3 and 4. 1002 maps to 6002 with status 1. 1003 has
        // no target, so its null target concatenates to "null" and its status is 0.
        assertEquals(Map.of("1002", "6002:1", "1003", "null:0"), rows);
    }
}
