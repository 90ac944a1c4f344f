/*
 * Carries the progress and outcome of running one balance computation plan: the plan id and
 * number, the task total, how many tasks have finished, a progress value, a success flag and a
 * message. A caller counts completed tasks with incFinish and asks isFinish whether that count has
 * reached the total. The class implements Serializable, so all of these fields travel with it when
 * it is serialized.
 */
package kd.epm.epdm.business.balance;

import java.io.Serializable;

/**
 * 余额计算方案的执行结果：任务数、完成数、是否成功、提示信息
 */
public class BalancePlanTaskResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long planId;
    private String planNumber;
    private long total;
    /**
     * Starts at 0 under both constructors; only incFinish and setFinish change it.
     */
    private long finish;
    private long progress;
    private boolean success;
    private String message;

    public BalancePlanTaskResult() {
    }

    public BalancePlanTaskResult(Long planId, String planNumber, long total, long progress) {
        this.planId = planId;
        this.planNumber = planNumber;
        this.total = total;
        this.progress = progress;
    }

    /**
     * Adds one finished task, which isFinish then compares against total.
     */
    public void incFinish() {
        finish++;
    }

    /**
     * 全部任务已完成
     */
    public boolean isFinish() {
        // Uses >= rather than ==, so a count that overshoots total still reads as finished. With
        // total 0, a freshly built result is already finished, because 0 >= 0.
        return finish >= total;
    }

    public Long getPlanId() {
        return planId;
    }

    public void setPlanId(Long planId) {
        this.planId = planId;
    }

    public String getPlanNumber() {
        return planNumber;
    }

    public void setPlanNumber(String planNumber) {
        this.planNumber = planNumber;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public long getFinish() {
        return finish;
    }

    public void setFinish(long finish) {
        this.finish = finish;
    }

    public long getProgress() {
        return progress;
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        // planId and progress are left out of this text.
        return "BalancePlanTaskResult{planNumber=" + planNumber + ", total=" + total + ", finish=" + finish
                + ", success=" + success + ", message=" + message + "}";
    }
}
