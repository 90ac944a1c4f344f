// Stand-in for the EPBS data engine's response: code (200 = success), message, task id, job number and the rows a job hands back.
package kd.epm.epbs.business.dataengine.schedule.bean;

import java.io.Serializable;

public class EPDMComputeResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private int code;
    private String message;
    private Long taskId;
    private String jobNumber;
    private Object data;

    public EPDMComputeResponse() {
        this(200, "success");
    }

    public EPDMComputeResponse(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public boolean isSuccess() {
        return code == 200;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public String getJobNumber() {
        return jobNumber;
    }

    public void setJobNumber(String jobNumber) {
        this.jobNumber = jobNumber;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
