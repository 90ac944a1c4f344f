// Stand-in for the EPBS base module's AsynTaskHelper: dispatches a real-time schedule job for a task class.
package kd.epm.epbs.common.util.job;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.epm.epbs.common.util.UserUtils;

public final class AsynTaskHelper {

    private AsynTaskHelper() {
    }

    /**
     * Builds a real-time job running {@code taskClassName} with the parameters and dispatches it.
     *
     * @return the id of the dispatched task (for JobClient.queryTask)
     */
    public static String sendAsynTask(String name, String number, String appId, Map<String, Object> params,
                                      String taskClassName, int timeoutSeconds) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setName(name);
        jobInfo.setNumber(number);
        jobInfo.setAppId(appId);
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setTaskClassname(taskClassName);
        Map<String, Object> jobParams = new HashMap<>(params == null ? 4 : params.size() + 2);
        if (params != null) {
            jobParams.putAll(params);
        }
        if (timeoutSeconds > 0) {
            jobParams.put("timeout", timeoutSeconds);
        }
        jobInfo.setParams(jobParams);
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setRunByUserId(UserUtils.getUserId());
        jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
        return JobClient.dispatch(jobInfo);
    }
}
