/*
 * Covers starting an ETL collection task with runtime parameters on a task seeded by EtlSeed and
 * deployed through IscxService. collectionPageBack records a running-status row and launches a
 * data stream whose params carry the given values. runPending then executes the flow into
 * t_etl_tar. setRunningParams merges passed and stored parameters and returns the stream id.
 * Deploy has to come before a start, and the last test shows that undeployed, running and disabled
 * tasks are refused with no status row written.
 */
package kd.epm.epdm.business.etl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.orm.HostStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epdm.business.HostTest;
import kd.isc.iscx.mservice.IscDataFlowService;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;
import kd.epm.epdm.business.etl.vo.RunningConfig;
import kd.epm.epdm.business.etl.vo.iscx.flow.FlowType;

class EtlRunningConfigServiceTest extends HostTest {

    @Test
    void collectionStartsTheDeployedTaskWithTheGivenParameters() throws Exception {
        HostStore.createDate("epdm_etl_running_status", "createtime");
        // Three source rows with amounts 50, 150 and 250; with famount_gt set to 100, only B and C
        // pass the seeded famount > filter.
        sql("epm.epdm", "create table t_etl_src (fnumber varchar(20), famount decimal(10,2))",
                "insert into t_etl_src values ('A', 50), ('B', 150), ('C', 250)");
        long taskId = (Long) EtlSeed.task("T01", "1").getPkValue();
        new IscxService().deploy(taskId, FlowType.ManualTable);
        FormView view = new FormView(new FormShowParameter(), null);
        // One-element array, so the callback lambda can set a flag even though it may only capture
        // effectively final locals.
        boolean[] done = {false};
        Map<String, Object> input = new HashMap<>();
        input.put("id", taskId);
        // Keyed by the parameter number of the seeded task; this string replaces the stored
        // default "0".
        input.put("famount_gt", "100");

        EPDMETLTaskHelper.collectionPageBack(view, input, x -> done[0] = true);

        assertEquals(List.of("success:编码：T01，采集任务启动成功。"), view.getNotifications());
        assertTrue(done[0]);
        DynamicObjectCollection status = QueryServiceHelper.query("epdm_etl_running_status", "task,deployid,status,runningparam", null);
        assertEquals(1, status.size());
        // The status row shows "3" right after the start and "4" after runPending below.
        assertEquals("3", status.get(0).getString("status"));
        assertEquals(taskId, status.get(0).getLong("task"));
        // runningparam holds a JSON array of parameter objects; the first one carries the value
        // 100.
        assertEquals("100", JSON.parseArray(status.get(0).getString("runningparam")).getJSONObject(0).getString("value"));
        DynamicObject stream = BusinessDataServiceHelper.loadSingle(status.get(0).getLong("deployid"), "iscx_data_stream");
        // deployid points at the launched stream, whose params_tag JSON carries the same value and
        // whose state is R before it runs.
        assertEquals("100", JSON.parseObject(stream.getString("params_tag")).getString("famount_gt"));
        assertEquals("R", stream.getString("state"));

        // Runs the queued streams in place; exactly one was pending.
        assertEquals(1, IscDataFlowService.runPending());
        List<String> loaded = new ArrayList<>();
        DB.query(DBRoute.of("epm.epdm"), "select fnumber, famount, fbatchno, fid from t_etl_tar order by fnumber", null, rs -> {
            while (rs.next()) {
                // Each row is flattened to number:amount:batch:idSet, so one list comparison
                // checks everything; fid only has to be positive.
                loaded.add(rs.getString(1) + ":" + rs.getBigDecimal(2).intValue() + ":" + rs.getString(3) + ":" + (rs.getLong(4) > 0));
            }
            return null;
        });
        // The batch number written to fbatchno equals the stream's primary key, matching the
        // script line tar.fbatchno=$stream.stream_id checked in IscxServiceTest.
        String batch = String.valueOf(stream.getPkValue());
        assertEquals(List.of("B:150:" + batch + ":true", "C:250:" + batch + ":true"), loaded);
        DynamicObject after = QueryServiceHelper.queryOne("epdm_etl_running_status", "status,state", null);
        assertEquals("4", after.getString("status"));
        assertEquals("S", after.getString("state"));
    }

    @Test
    void storedParametersNotPassedKeepTheirValuesInTheRun() throws Exception {
        DynamicObject task = EtlSeed.task("T01", "1");
        // Adds a second stored parameter, fnumber_eq with value A, which is not passed at start.
        DynamicObject p = task.getDynamicObjectCollection("params").addNew();
        p.set("param_number", "fnumber_eq");
        p.set("param_name", "编码");
        p.set("param_type", "varchar");
        p.set("param_value", "A");
        SaveServiceHelper.save(new DynamicObject[]{task});
        new IscxService().deploy((Long) task.getPkValue(), FlowType.ManualTable);
        RunningConfig conf = new RunningConfig();
        conf.setTaskId((Long) task.getPkValue());
        // Only famount_gt is passed; listToParams turns the number/value maps into the config's
        // parameter form.
        conf.setParams(conf.listToParams(List.of(Map.of("number", "famount_gt", "value", "100"))));

        // getData carries the id of the started stream.
        Object deployId = new EtlRunningConfigService().setRunningParams(conf).getData();

        DynamicObject stream = BusinessDataServiceHelper.loadSingle(deployId, "iscx_data_stream");
        // famount_gt takes the passed 100, while fnumber_eq keeps its stored A.
        assertEquals(Map.of("famount_gt", "100", "fnumber_eq", "A"), JSON.parseObject(stream.getString("params_tag")));
    }

    @Test
    void onlyDeployedAndEnabledTasksStart() throws Exception {
        long undeployed = (Long) EtlSeed.task("T01", "0").getPkValue();
        FormView view = new FormView(new FormShowParameter(), null);
        Map<String, Object> input = new HashMap<>();
        input.put("id", undeployed);
        // The callback is null; the call only posts an error notification.
        EPDMETLTaskHelper.collectionPageBack(view, input, null);
        assertEquals(List.of("error:编码：T01，采集任务状态为未部署，请先部署。"), view.getNotifications());

        long running = (Long) EtlSeed.task("T02", "3").getPkValue();
        RunningConfig conf = new RunningConfig();
        conf.setTaskId(running);
        // A task with status "3" is refused with this message even though it was never deployed.
        assertEquals("任务状态为执行中不可修改。", new EtlRunningConfigService().setRunningParams(conf).getMessage());

        long disabled = (Long) EtlSeed.task("T03", "1").getPkValue();
        IscxService iscx = new IscxService();
        iscx.deploy(disabled, FlowType.ManualTable);
        // Deployed and then disabled, so the trigger exists but is off, and the service answers
        // with code 500.
        iscx.disable(disabled);
        conf.setTaskId(disabled);
        assertEquals(500, new EtlRunningConfigService().setRunningParams(conf).getCode());
        // None of the refused starts leaves a running-status row behind.
        assertEquals(0, QueryServiceHelper.query("epdm_etl_running_status", "id", null).size());
    }
}
