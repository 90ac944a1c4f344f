// Stand-in for the ISC integration platform's (isc/iscx) IscDataFlowService: enables and disables data flow triggers, starts, terminates and retries their runs (iscx_data_stream), which the engine runs in its turn (runPending); a run's end is reported through the trigger's end-notice publisher.
package kd.isc.iscx.mservice;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.database.ModelUtils;

public class IscDataFlowService {

    static final String STREAM = "iscx_data_stream";

    public void enable(String triggerNumber) {
        setEnable(triggerNumber, true);
    }

    public void disable(String triggerNumber) {
        setEnable(triggerNumber, false);
    }

    private static void setEnable(String triggerNumber, boolean enable) {
        DynamicObject trigger = trigger(triggerNumber);
        trigger.set("enable", enable);
        SaveServiceHelper.save(new DynamicObject[]{trigger});
    }

    /** Starts a run of an enabled trigger with the input parameters; returns the run's (stream's) id. */
    public Long start(String triggerNumber, Map<String, Object> params) {
        DynamicObject trigger = trigger(triggerNumber);
        if (!trigger.getBoolean("enable")) {
            throw new KDBizException(String.format("启动方案“%s”已禁用。", triggerNumber));
        }
        DynamicObject stream = BusinessDataServiceHelper.newDynamicObject(STREAM);
        stream.set("trigger", trigger.getPkValue());
        stream.set("data_flow", trigger.get("data_flow"));
        stream.set("params_tag", JSON.toJSONString(params == null ? new HashMap<>(0) : params));
        stream.set("state", "R");
        stream.set("start_time", new Date());
        SaveServiceHelper.save(new DynamicObject[]{stream});
        stream.set("number", triggerNumber + "_" + stream.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{stream});
        return (Long) stream.getPkValue();
    }

    /** The state of a run: stream_id, stream_number, trigger_number, state (R running, S done, F failed, X terminated). */
    public Map<String, Object> getState(long streamId) {
        DynamicObject stream = stream(streamId);
        DynamicObject trigger = BusinessDataServiceHelper.loadSingle(stream.get("trigger"), IscResourceBuildService.TRIGGER);
        Map<String, Object> state = new HashMap<>(8);
        state.put("stream_id", stream.getPkValue());
        state.put("stream_number", stream.getString("number"));
        state.put("trigger_id", stream.get("trigger"));
        state.put("trigger_number", trigger == null ? null : trigger.getString("number"));
        state.put("state", stream.getString("state"));
        state.put("start_time", stream.getDate("start_time"));
        state.put("end_time", stream.get("end_time"));
        return state;
    }

    /** Terminates a running run; the end is reported to the trigger's end-notice publisher. */
    public void tryTerminate(long streamId) {
        DynamicObject stream = stream(streamId);
        if (!"R".equals(stream.getString("state"))) {
            throw new KDBizException(String.format("流程实例“%s”未在运行，无法终止。", stream.getString("number")));
        }
        stream.set("state", "X");
        stream.set("end_time", new Date());
        SaveServiceHelper.save(new DynamicObject[]{stream});
        Map<String, Object> msg = getState(streamId);
        msg.put("terminated", true);
        msg.put("type", "end");
        notifyEnd(stream, msg);
    }

    /** Runs a failed or terminated run again; false when the run is not in such a state. */
    public boolean retry(long streamId) {
        DynamicObject stream = stream(streamId);
        String state = stream.getString("state");
        if (!"F".equals(state) && !"X".equals(state)) {
            return false;
        }
        stream.set("state", "R");
        stream.set("end_time", null);
        SaveServiceHelper.save(new DynamicObject[]{stream});
        return true;
    }

    /**
     * Host-internal: the engine's turn. Runs every run waiting in state R, in start order: the data query on the
     * source connector, field mapping, mapping script (assignments tar.x = $stream.stream_id | $stream.start_time |
     * src.y | literal) and table load on the target connector. A run ends S (with total and success counts) or F
     * (with the message), and its end is reported like a termination. Returns how many runs ran.
     */
    public static int runPending() {
        DynamicObject[] waiting = BusinessDataServiceHelper.load(STREAM, "id", new QFilter[]{new QFilter("state", "=", "R")}, "id");
        for (DynamicObject w : waiting) {
            DynamicObject stream = stream((Long) w.getPkValue());
            Map<String, Object> msg;
            try {
                int[] counts = new IscDataFlowRun(stream).run();
                stream.set("state", "S");
                stream.set("total", counts[0]);
                stream.set("success", counts[1]);
            } catch (RuntimeException e) {
                stream.set("state", "F");
                stream.set("message", e.getMessage());
            }
            stream.set("end_time", new Date());
            SaveServiceHelper.save(new DynamicObject[]{stream});
            msg = new IscDataFlowService().getState((Long) stream.getPkValue());
            msg.put("total", stream.getInt("total"));
            msg.put("success", stream.getInt("success"));
            msg.put("ommitted", stream.getInt("total") - stream.getInt("success"));
            msg.put("terminated", false);
            msg.put("type", "end");
            notifyEnd(stream, msg);
        }
        return waiting.length;
    }

    /**
     * Reports the end of a run to the publisher named by the trigger's end_notice_mq: a publisher whose format script
     * has consumerType msService is a micro service call (cloudId, appId, serviceName, methodName) with the message.
     */
    private static void notifyEnd(DynamicObject stream, Map<String, Object> msg) {
        DynamicObject trigger = BusinessDataServiceHelper.loadSingle(stream.get("trigger"), IscResourceBuildService.TRIGGER);
        Object publisherId = ModelUtils.getDataModelDetails(trigger).get("end_notice_mq");
        DynamicObject publisher = publisherId == null ? null
                : BusinessDataServiceHelper.loadSingle(Long.valueOf(publisherId.toString()), "isc_mq_publisher");
        if (publisher == null) {
            return;
        }
        String script = publisher.getString("format_script_tag");
        if (!"msService".equals(scriptValue(script, "consumerType"))) {
            return;
        }
        DispatchServiceHelper.invokeBizService(scriptValue(script, "cloudId"), scriptValue(script, "appId"),
                scriptValue(script, "serviceName"), scriptValue(script, "methodName"), msg);
    }

    private static String scriptValue(String script, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(script == null ? "" : script);
        return m.find() ? m.group(1) : null;
    }

    private static DynamicObject trigger(String number) {
        DynamicObject trigger = BusinessDataServiceHelper.loadSingle(IscResourceBuildService.TRIGGER,
                new QFilter[]{new QFilter("number", "=", number)});
        if (trigger == null) {
            throw new KDBizException(String.format("启动方案“%s”不存在。", number));
        }
        return trigger;
    }

    static DynamicObject stream(long streamId) {
        DynamicObject stream = BusinessDataServiceHelper.loadSingle(streamId, STREAM);
        if (stream == null) {
            throw new KDBizException(String.format("流程实例“%s”不存在。", streamId));
        }
        return stream;
    }
}
