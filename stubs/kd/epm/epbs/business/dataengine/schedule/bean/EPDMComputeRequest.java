// Stand-in for the EPBS data engine's request to create a job: the job spec JSON, job type, task id and app.
package kd.epm.epbs.business.dataengine.schedule.bean;

import java.io.Serializable;

public class EPDMComputeRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private String json;
    private String jobType;
    private Long taskId;
    private String appNum;

    public EPDMComputeRequest() {
    }

    public EPDMComputeRequest(String json, String jobType, Long taskId, String appNum) {
        this.json = json;
        this.jobType = jobType;
        this.taskId = taskId;
        this.appNum = appNum;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public String getJobType() {
        return jobType;
    }

    public void setJobType(String jobType) {
        this.jobType = jobType;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }
}
