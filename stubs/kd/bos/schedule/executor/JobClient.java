// Stand-in for the Cosmic platform's JobClient: runs a job's task class (by name) at once in this thread and keeps its TaskInfo.
package kd.bos.schedule.executor;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;

public class JobClient {

    private static final Map<String, TaskInfo> TASKS = new ConcurrentHashMap<>();

    private JobClient() {
    }

    /** Runs the job now and returns the task id; the outcome (status, progress, fed-back data) is in queryTask(id). */
    public static String dispatch(JobInfo jobInfo) {
        return dispatch(jobInfo, null);
    }

    /** Host-internal: runs the job as a run of the given schedule (what TaskInfo.getScheduleId() reports). */
    public static String dispatch(JobInfo jobInfo, String scheduleId) {
        String taskId = UUID.randomUUID().toString();
        TaskInfo task = new TaskInfo();
        task.setId(taskId);
        task.setJobId(jobInfo.getId());
        task.setScheduleId(scheduleId);
        task.setStatus(TaskInfo.RUNNING);
        TASKS.put(taskId, task);
        try {
            Class<?> clazz = Class.forName(jobInfo.getTaskClassname());
            AbstractTask instance = (AbstractTask) clazz.getDeclaredConstructor().newInstance();
            instance.taskId = taskId;
            Map<String, Object> params = jobInfo.getParams() == null ? new HashMap<>() : jobInfo.getParams();
            instance.execute(RequestContext.get(), params);
            task.setStatus(task.isStopRequested() ? TaskInfo.STOPPED : TaskInfo.COMPLETED);
            if (!task.isStopRequested()) {
                task.setProgress(100);
            }
        } catch (Throwable e) {
            Throwable cause = e instanceof java.lang.reflect.InvocationTargetException && e.getCause() != null ? e.getCause() : e;
            task.setStatus(TaskInfo.FAILED);
            task.setError(cause);
            task.setFailureMessage(cause.getMessage() == null ? cause.toString() : cause.getMessage());
        }
        return taskId;
    }

    public static TaskInfo queryTask(String taskId) {
        return taskId == null ? null : TASKS.get(taskId);
    }
}
