// Stand-in for the EPBS data engine task helper: runs a storage scheme (epdm_undm_task) of a union model, i.e. its job spec, and keeps its run status.
package kd.epm.epbs.business.dataengine;

import java.util.Collections;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.dataengine.enums.schedule.JobTypeEnum;
import kd.epm.epbs.business.dataengine.schedule.bean.EPDMComputeRequest;
import kd.epm.epbs.business.dataengine.schedule.bean.EPDMComputeResponse;
import kd.epm.epbs.business.dataengine.schedule.helper.JobServiceHelper;
import kd.epm.epbs.common.enums.epdm.EpdmUndmTaskActEnum;
import kd.epm.epbs.common.enums.epdm.StorageTypeEnum;

public class DataEngineTaskHelper {

    public static final String STATUS_RUNNING = "1";
    public static final String STATUS_DONE = "2";
    public static final String STATUS_FAILED = "3";

    /**
     * Runs the scheme's job spec (content): each run replaces what the earlier runs wrote into the data model tables of its
     * DATA_MODEL outputs (whatever the storage type). The scheme's runstatus tells running / done / failed.
     */
    public static EPDMComputeResponse startTaskJob(Long id, String content, String varcfg, EpdmUndmTaskActEnum act, StorageTypeEnum type) {
        setStatus(id, STATUS_RUNNING);
        EPDMComputeResponse response;
        try {
            JSONObject spec = content == null ? null : JSON.parseObject(content);
            JSONArray outputs = spec == null ? null : spec.getJSONArray("outputs");
            if (outputs == null) {
                throw new IllegalArgumentException("the storage scheme's content is not a job spec");
            }
            for (int i = 0; i < outputs.size(); i++) {
                JSONObject o = outputs.getJSONObject(i);
                if ("DATA_MODEL".equalsIgnoreCase(o.getString("type")) && o.getJSONObject("params") != null) {
                    o.getJSONObject("params").put("clear", true);
                }
            }
            EPDMComputeRequest request = new EPDMComputeRequest(spec.toJSONString(), JobTypeEnum.SINGLE.name(), null, null);
            response = JobServiceHelper.get().create(request);
            if (response.isSuccess()) {
                response = JobServiceHelper.get().submit(response.getTaskId(),
                        JobServiceHelper.get().buildLinkTrees(Collections.singletonList(response.getJobNumber())),
                        JobServiceHelper.get().getEnvParams(Collections.singletonMap(JobServiceHelper.FUNC_ENV,
                                varcfg == null ? "{}" : "{\"varcfg\":" + JSON.toJSONString(varcfg) + "}")));
            }
        } catch (RuntimeException e) {
            response = new EPDMComputeResponse(500, e.getMessage());
        }
        setStatus(id, response.isSuccess() ? STATUS_DONE : STATUS_FAILED);
        return response;
    }

    private static void setStatus(Long id, String status) {
        if (id == null) {
            return;
        }
        DynamicObject task = BusinessDataServiceHelper.loadSingle(id, "epdm_undm_task");
        if (task != null) {
            task.set("runstatus", status);
            SaveServiceHelper.save(new DynamicObject[]{task});
        }
    }
}
