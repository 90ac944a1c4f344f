/*
 * Exposes the compute job engine as map-in, map-out calls. create builds a request from the
 * "json", "jobType", "taskId" and "appNum" entries and passes it to the shared JobServiceHelper.
 * submit passes a task id, a "trees" string and environment parameters built from "func_env". Both
 * flatten the helper's response into the same five-key map through toMap, and both convert the
 * task id with toLong.
 */
package kd.epm.epdm.mservice;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.epm.epbs.business.dataengine.schedule.bean.EPDMComputeRequest;
import kd.epm.epbs.business.dataengine.schedule.bean.EPDMComputeResponse;
import kd.epm.epbs.business.dataengine.schedule.helper.JobServiceHelper;

/**
 * 计算引擎服务：创建作业、提交执行
 */
public class ComputeService {

    public Map<String, Object> create(Map<String, Object> m) {
        EPDMComputeRequest request = new EPDMComputeRequest((String) m.get("json"), (String) m.get("jobType"),
                toLong(m.get("taskId")), (String) m.get("appNum"));
        return toMap(JobServiceHelper.get().create(request));
    }

    public Map<String, Object> submit(Map<String, Object> m) {
        JobServiceHelper helper = JobServiceHelper.get();
        EPDMComputeResponse response = helper.submit(toLong(m.get("taskId")), (String) m.get("trees"),
                helper.getEnvParams(Collections.singletonMap(JobServiceHelper.FUNC_ENV, m.get("func_env"))));
        return toMap(response);
    }

    private static Map<String, Object> toMap(EPDMComputeResponse response) {
        Map<String, Object> res = new HashMap<>(8);
        res.put("code", response.getCode());
        res.put("message", response.getMessage());
        res.put("jobNumber", response.getJobNumber());
        res.put("taskId", response.getTaskId());
        res.put("data", response.getData());
        return res;
    }

    /**
     * Accepts a Number or any value whose text parses as a long, e.g. "42" gives 42L; null stays
     * null, and non-numeric text makes Long.valueOf throw NumberFormatException.
     */
    private static Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
    }
}
