// Stand-in for the Cosmic platform's schedule TaskInfo: one run of a job, with its status, progress and fed-back data.
package kd.bos.schedule.api;

import java.util.Map;

import com.alibaba.fastjson.JSON;

public class TaskInfo {

    public static final String RUNNING = "RUNNING";
    public static final String COMPLETED = "COMPLETED";
    public static final String FAILED = "FAILED";
    public static final String STOPPED = "STOPPED";

    private String id;
    private String jobId;
    private String scheduleId;
    private String status;
    private int progress;
    private String desc;
    private Map<String, Object> customData;
    private String failureMessage;
    private Throwable error;
    private volatile boolean stopRequested;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getScheduleId() {
        return scheduleId;
    }

    public void setScheduleId(String scheduleId) {
        this.scheduleId = scheduleId;
    }

    /** RUNNING, COMPLETED, FAILED or STOPPED. */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isTaskEnd() {
        return !RUNNING.equals(status);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /** The custom data the task fed back, as JSON text (null when none). */
    public String getData() {
        return customData == null ? null : JSON.toJSONString(customData);
    }

    /** Host-internal: the custom data the task fed back, as the objects it passed. */
    public Map<String, Object> getCustomData() {
        return customData;
    }

    public void setCustomData(Map<String, Object> customData) {
        this.customData = customData;
    }

    public String getFailureMessage() {
        return failureMessage;
    }

    public void setFailureMessage(String failureMessage) {
        this.failureMessage = failureMessage;
    }

    /** Host-internal: what the task threw, if it failed. */
    public Throwable getError() {
        return error;
    }

    public void setError(Throwable error) {
        this.error = error;
    }

    public boolean isStopRequested() {
        return stopRequested;
    }

    public void setStopRequested(boolean stopRequested) {
        this.stopRequested = stopRequested;
    }
}
