// Stand-in for the EPBS data engine's job service: creates jobs of a task from JSON job specs and runs them when the task is submitted.
package kd.epm.epbs.business.dataengine.schedule.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.id.ID;
import kd.epm.epbs.business.dataengine.schedule.bean.EPDMComputeRequest;
import kd.epm.epbs.business.dataengine.schedule.bean.EPDMComputeResponse;

/**
 * A job spec is JSON: {config, input: {rowMeta, sources}, transfers, outputs} (see JobEngine).
 * create() keeps a job under its task; submit() runs the task's jobs in the order of the link trees,
 * each job reading what earlier jobs left in the task's memory (MEM outputs), and hands back the rows of the DATASET outputs.
 */
public class JobServiceHelper {

    public static final String FUNC_ENV = "func_env";

    private static final JobServiceHelper INSTANCE = new JobServiceHelper();

    private final Map<Long, Map<String, String>> tasks = new ConcurrentHashMap<>();

    public static JobServiceHelper get() {
        return INSTANCE;
    }

    public EPDMComputeResponse create(EPDMComputeRequest request) {
        try {
            JSON.parseObject(request.getJson());
        } catch (RuntimeException e) {
            return new EPDMComputeResponse(500, "invalid job spec: " + e.getMessage());
        }
        Long taskId = request.getTaskId() != null ? request.getTaskId() : ID.genLongId();
        String jobNumber = ID.genStringId();
        tasks.computeIfAbsent(taskId, k -> Collections.synchronizedMap(new LinkedHashMap<>())).put(jobNumber, request.getJson());
        EPDMComputeResponse response = new EPDMComputeResponse(200, "success");
        response.setTaskId(taskId);
        response.setJobNumber(jobNumber);
        return response;
    }

    /** The jobs as one chain: each job runs after the one before it. */
    public String buildLinkTrees(List<String> jobNumbers) {
        JSONArray roots = new JSONArray();
        JSONObject parent = null;
        for (String number : jobNumbers) {
            JSONObject node = new JSONObject(new LinkedHashMap<>());
            node.put("number", number);
            node.put("children", new JSONArray());
            if (parent == null) {
                roots.add(node);
            } else {
                parent.getJSONArray("children").add(node);
            }
            parent = node;
        }
        return roots.toJSONString();
    }

    /** Environment parameters as the engine takes them: each value as JSON text. */
    public Map<String, String> getEnvParams(Map<String, Object> params) {
        Map<String, String> env = new HashMap<>(params == null ? 1 : params.size());
        if (params != null) {
            params.forEach((k, v) -> env.put(k, v == null ? null : v instanceof String ? (String) v : JSON.toJSONString(v)));
        }
        return env;
    }

    public EPDMComputeResponse submit(Long taskId, String trees, Map<String, String> envParams) {
        Map<String, String> jobs = taskId == null ? null : tasks.remove(taskId);
        if (jobs == null || jobs.isEmpty()) {
            return new EPDMComputeResponse(500, "no jobs for task " + taskId);
        }
        List<String> order = new ArrayList<>(jobs.size());
        if (trees != null && !trees.trim().isEmpty()) {
            collect(JSON.parseArray(trees), order);
        }
        jobs.keySet().stream().filter(n -> !order.contains(n)).forEach(order::add);
        String envJson = envParams == null ? null : envParams.get(FUNC_ENV);
        Map<String, Object> env = envJson == null ? new HashMap<>() : JSON.parseObject(envJson);
        EPDMComputeResponse response;
        try {
            JobEngine engine = new JobEngine(env);
            for (String number : order) {
                String json = jobs.get(number);
                if (json != null) {
                    engine.run(JSON.parseObject(json));
                }
            }
            response = new EPDMComputeResponse(200, "success");
            response.setData(engine.getResult());
        } catch (RuntimeException e) {
            response = new EPDMComputeResponse(500, e.getMessage() == null ? e.toString() : e.getMessage());
        }
        response.setTaskId(taskId);
        return response;
    }

    private static void collect(JSONArray nodes, List<String> order) {
        if (nodes == null) {
            return;
        }
        for (int i = 0; i < nodes.size(); i++) {
            JSONObject node = nodes.getJSONObject(i);
            String number = node.getString("number");
            if (number != null && !order.contains(number)) {
                order.add(number);
            }
            collect(node.getJSONArray("children"), order);
        }
    }
}
