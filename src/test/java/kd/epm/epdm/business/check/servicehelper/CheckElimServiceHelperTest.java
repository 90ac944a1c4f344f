/*
 * Tests creating and pushing the collection task that gathers elimination entries. The test first
 * creates an empty task and checks its source, target and ordered parameters. It then registers
 * the task's start trigger, seeds two eliminations with main and child rows, and pushes one of
 * them. Pushing updates the elimination rows, and the collection then starts, so the test polls
 * for the run parameter record before checking the batch number and parameters the run received.
 */
package kd.epm.epdm.business.check.servicehelper;

import static kd.epm.epdm.business.check.CheckScene.rows;
import static kd.epm.epdm.business.check.CheckScene.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epdm.business.HostTest;
import kd.epm.epdm.business.check.CheckScene;

class CheckElimServiceHelperTest extends HostTest {

    @Test
    void pushEntryEtlTaskMarksTheEliminationRunningAndStartsTheCollection() throws InterruptedException {
        CheckScene scene = CheckScene.intr(false);
        long plan = scene.orgPlan();

        EPDMDataResponse<Long> created = CheckElimServiceHelper.createEmptyEntryEtlTask(scene.sceneId, plan, "ELT1", "抵销分录采集");
        assertTrue(created.isSuccess(), created.getMessage());
        long taskId = created.getData();
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "epdm_etl_task");
        // A new task reads from a table, writes entries, and targets the app "cm". Its five filter
        // parameters come back in a fixed order.
        assertEquals("table|entries|cm", task.getString("sourcetype") + "|" + task.getString("tartype") + "|" + task.getString("apptar"));
        assertEquals(List.of("forgstructplanid_eq", "fperiod_eq", "fbatchno_eq", "fpushstatus_eq", "freporttype_eq"),
                task.getDynamicObjectCollection("params").stream().map(p -> p.getString("param_number")).collect(Collectors.toList()));

        // the task is deployed: its start trigger exists
        save("iscx_data_flow_trigger", "number", "EPM_ELT1", "enable", true);
        // Elimination N1 has main row 1 and child rows 2 and 3, with push status 0, 0 and 3.
        // Elimination N2 has row 4 and its child 5, both with push status 2.
        sql("epm.epdm", "insert into t_epm_el1 (fid, fnumber, freporttype, fpushstatus, forgstructplanid, fperiod, fbelongorg, fmainrecord) "
                + "values (1, 'N1', '0', '0', " + plan + ", '2024-02', 'G', 0), (2, 'N1', '1', '0', " + plan + ", '2024-02', 'G', 1), "
                + "(3, 'N1', '1', '3', " + plan + ", '2024-02', 'G', 1), (4, 'N2', '0', '2', " + plan + ", '2024-02', 'G', 0), "
                + "(5, 'N2', '1', '2', " + plan + ", '2024-02', 'G', 4)");

        // Pushes eliminations 1 and 4 for the plan and period. The extra map supplies the process
        // value written to each pushed row.
        CheckElimServiceHelper.pushEntryEtlTask(scene.sceneId, plan, "2024-02", taskId, List.of(1L, 4L), Map.of("process", "EIRpt"));

        DynamicObject param = null;
        // The poll waits at most 100 × 100 ms = 10 s. If no record appears, param stays null and
        // the next assertion fails with a NullPointerException.
        for (int i = 0; i < 100 && param == null; i++) {   // the collection starts in the background
            Thread.sleep(100);
            param = QueryServiceHelper.queryOne("epml_eltaskparam", "elttask,elttaskbino,excuteparam", null);
        }
        assertEquals(taskId, param.getLong("elttask"));
        String batchNo = (String) rows("select fbatchno from t_epm_el1 where fid = 1").get(0).get("fbatchno");
        // pushable rows of the pushed elimination (un-pushed or failed) run, an already pushed one is left
        assertEquals("[{fid=1, fpushstatus=1, fprocess=EIRpt}, {fid=2, fpushstatus=1, fprocess=EIRpt}, {fid=3, fpushstatus=1, fprocess=EIRpt}, "
                        + "{fid=4, fpushstatus=2, fprocess=null}, {fid=5, fpushstatus=2, fprocess=null}]",
                rows("select fid, fpushstatus, fprocess from t_epm_el1 order by fid").toString());
        // Rows 1, 2 and 3 share the task id and one batch number. That batch number is also the
        // fbatchno in the run's parameters.
        assertEquals(List.of(Map.of("n", 3L)), rows("select count(*) n from t_epm_el1 where felttask = " + taskId + " and fbatchno = '" + batchNo + "'"));
        Map<?, ?> running = JSON.parseObject(param.getString("excuteparam"));
        assertEquals(batchNo, running.get("fbatchno"));
        // the run got the elimination's parameters
        DynamicObject stream = QueryServiceHelper.queryOne("iscx_data_stream", "id,params_tag", null);
        assertEquals(stream.getLong("id"), param.getLong("elttaskbino"));
        Map<?, ?> runParams = JSON.parseObject(stream.getString("params_tag"));
        // The run's filters are the plan id, the period, the new batch number, push status "1" and
        // report type "1".
        assertEquals(List.of(String.valueOf(plan), "2024-02", batchNo, "1", "1"), List.of(String.valueOf(runParams.get("forgstructplanid_eq")),
                runParams.get("fperiod_eq"), runParams.get("fbatchno_eq"), runParams.get("fpushstatus_eq"), runParams.get("freporttype_eq")));
    }
}
