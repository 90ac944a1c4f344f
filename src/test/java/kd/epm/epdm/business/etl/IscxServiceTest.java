/*
 * Checks IscxService against a seeded task. deploy turns the task into a data-flow trigger
 * numbered EPM_ plus the task number, together with a notice resource and an MQ publisher. The
 * trigger's lifecycle of disable, enable, start, terminate and retry is driven through the same
 * service, and updateNotice rewrites a notice that is already deployed. Each test deploys first,
 * because the trigger, the streams and the notice resource are only looked up after deploy; the
 * trigger is found by number EPM_T01 and the notice by EPM_T01_N1_NoticeSuccess.
 */
package kd.epm.epdm.business.etl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.database.ModelUtils;
import kd.epm.epdm.business.HostTest;
import kd.epm.epdm.business.etl.vo.iscx.flow.FlowType;

class IscxServiceTest extends HostTest {

    /**
     * Loads the trigger by number; it shares its primary key with the task, as the deploy test
     * asserts.
     */
    private static DynamicObject trigger() {
        return BusinessDataServiceHelper.loadSingle("iscx_data_flow_trigger",
                new QFilter[]{new QFilter("number", "=", "EPM_T01")});
    }

    /**
     * Saves a success notice with one recipient stored as key/value JSON, links it to the task and
     * saves the task again so deploy sees the link.
     */
    private static DynamicObject notice(DynamicObject task) {
        DynamicObject notice = save("epdm_etl_notice_send", "number", "N1", "name", "完成通知", "header", "采集完成",
                "content", "已完成", "ierp_user_json", "[{\"key\":7,\"value\":\"张三\"}]");
        task.set("success_notice", notice);
        SaveServiceHelper.save(new DynamicObject[]{task});
        return notice;
    }

    @Test
    void deployBuildsTheDataFlowAndTriggerOfTheTask() throws Exception {
        DynamicObject task = EtlSeed.task("T01", "0");
        notice(task);

        // The returned map's number entry is the trigger number.
        Map<String, Object> res = new IscxService().deploy((Long) task.getPkValue(), FlowType.ManualTable);

        assertEquals("EPM_T01", res.get("number"));
        DynamicObject trigger = trigger();
        assertEquals(task.getPkValue(), trigger.getPkValue());
        assertTrue(trigger.getBoolean("enable"));
        JSONObject req = ModelUtils.getDataModelDetails(trigger);
        assertEquals("EventModel.Manual", req.getString("event_type"));
        // params_ref carries the stored default of each task parameter.
        assertEquals("0", req.getJSONObject("params_ref").getString("famount_gt"));
        JSONObject nodes = req.getJSONObject("DataWeaver.DataFlow").getJSONObject("nodes");
        // The flow has exactly four nodes: the manual event, field mapping, script mapping and
        // table load.
        assertEquals(Set.of("EventModel.Manual", "DataMapping.FieldMapping", "DataMapping.ScriptMapping", "DataLoad.TableAction"),
                nodes.keySet());
        JSONObject query = nodes.getJSONObject("EventModel.Manual").getJSONObject("DataExtract.DataQuery");
        assertEquals("fnumber,famount", join(query.getJSONArray("query_fields"), "field_name"));
        assertEquals("famount_gt", query.getJSONObject("input_param").getJSONArray("fields").getJSONObject(0).getString("param_number"));
        // A filter marked isvar is deployed with the parameter number wrapped as a placeholder.
        assertEquals("<%famount_gt%>", query.getJSONArray("filter_fields").getJSONObject(0).getString("filter_value_fixed"));
        // fid is appended to the two seeded mappings, and fbatchno is filled by the script, so the
        // load writes four columns.
        assertEquals("fnumber,famount,fid",
                join(nodes.getJSONObject("DataMapping.FieldMapping").getJSONArray("mapping_entries"), "tar_column"));
        assertTrue(nodes.getJSONObject("DataMapping.ScriptMapping").getString("script").endsWith("\ntar.fbatchno=$stream.stream_id"));
        assertEquals("fnumber,famount,fid,fbatchno",
                join(nodes.getJSONObject("DataLoad.TableAction").getJSONArray("result_fields"), "field_name"));
        DynamicObject noticeRes = BusinessDataServiceHelper.loadSingle("iscx_resource",
                new QFilter[]{new QFilter("number", "=", "EPM_T01_N1_NoticeSuccess")});
        // Recipients become an ierp_users object keyed by the user key as a string.
        assertEquals("张三", ModelUtils.getDataModelDetails(noticeRes).getJSONObject("ierp_users").getString("7"));
        assertTrue(QueryServiceHelper.exists("isc_mq_publisher", new QFilter[]{new QFilter("id", "=", 1959480839792249856L)}));
    }

    @Test
    void triggerLifecycleEnablesStartsTerminatesAndRetries() throws Exception {
        DynamicObject task = EtlSeed.task("T01", "1");
        long taskId = (Long) task.getPkValue();
        IscxService iscx = new IscxService();
        iscx.deploy(taskId, FlowType.ManualTable);

        iscx.disableAnyway(taskId, 3);
        assertFalse(trigger().getBoolean("enable"));
        iscx.enable(taskId);
        assertTrue(trigger().getBoolean("enable"));

        // start returns the id of the new stream, which is in state R and records the trigger
        // number.
        long streamId = iscx.start(taskId);
        assertEquals("R", iscx.getState(streamId).get("state"));
        assertEquals("EPM_T01", iscx.getState(streamId).get("trigger_number"));

        // After termination the stream is in state X, and the task's single running-status row
        // points at the stream with status "5".
        iscx.tryTerminate(streamId);
        assertEquals("X", iscx.getState(streamId).get("state"));
        DynamicObjectCollection status = QueryServiceHelper.query("epdm_etl_running_status", "task,deployid,status,state", null);
        assertEquals(1, status.size());
        assertEquals(taskId, status.get(0).getLong("task"));
        assertEquals(streamId, status.get(0).getLong("deployid"));
        assertEquals("5", status.get(0).getString("status"));

        // retry returns true once and puts the stream back to R; a second retry on the running
        // stream returns false.
        assertTrue(iscx.retry(streamId));
        assertEquals("R", iscx.getState(streamId).get("state"));
        assertFalse(iscx.retry(streamId));
    }

    @Test
    void updateNoticeRewritesTheDeployedNoticeResource() throws Exception {
        DynamicObject task = EtlSeed.task("T01", "0");
        DynamicObject notice = notice(task);
        new IscxService().deploy((Long) task.getPkValue(), FlowType.ManualTable);
        notice.set("header", "采集已结束");
        notice.set("ierp_user_json", "[{\"key\":8,\"value\":\"李四\"}]");
        SaveServiceHelper.save(new DynamicObject[]{notice});

        new IscxService().updateNotice((Long) notice.getPkValue());

        DynamicObject res = BusinessDataServiceHelper.loadSingle("iscx_resource",
                new QFilter[]{new QFilter("number", "=", "EPM_T01_N1_NoticeSuccess")});
        JSONObject details = ModelUtils.getDataModelDetails(res);
        assertEquals("采集已结束", details.getString("header"));
        // The rewritten resource holds ierp_user_json as an array, not the ierp_users object
        // checked after deploy.
        assertEquals(8, details.getJSONArray("ierp_user_json").getJSONObject(0).getIntValue("key"));
    }

    /**
     * Joins one string property of each object in order with commas; an empty array gives an empty
     * string, and a missing key shows up as "null".
     */
    private static String join(com.alibaba.fastjson.JSONArray rows, String key) {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            values.add(rows.getJSONObject(i).getString(key));
        }
        return String.join(",", values);
    }
}
