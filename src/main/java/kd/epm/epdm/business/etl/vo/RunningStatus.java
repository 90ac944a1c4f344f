/*
 * Carries the outcome of an ETL status change: a numeric code, a localized message, the target
 * status and an optional data payload. Instances come only from the static build methods. The
 * two-argument build picks the code and its default message, and the other two methods add a
 * custom message or data on top of that.
 */
package kd.epm.epdm.business.etl.vo;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epdm.common.enums.ETLStatusEnum;

public class RunningStatus {
    public final static int SUCCESS = 200;
    /**
     * Defaults kept by the default branch of build, where no setter runs.
     */
    private int code = 500;
    private String message = "Unknown Error";
    private final ETLStatusEnum etlStatusEnum;
    private Object data;

    private RunningStatus(ETLStatusEnum status) {
        this.etlStatusEnum = status;
    }

    /**
     * The given message replaces the default from build for every code, including unrecognised
     * codes that stay at 500.
     */
    public static RunningStatus build(int code, ETLStatusEnum etlStatusEnum, String msg) {
        return build(code, etlStatusEnum).setMessage(msg);
    }

    public static RunningStatus buildSuccess(ETLStatusEnum etlStatusEnum, Object data) {
        RunningStatus runningStatus = build(SUCCESS, etlStatusEnum);
        runningStatus.setData(data);
        return runningStatus;
    }

    /**
     * Only 200, 300 and 400 keep the passed code and get a message from ResManager by resource
     * key. Any other code, e.g. 404, yields code 500, 'Unknown Error' and a null status.
     */
    public static RunningStatus build(int code, ETLStatusEnum etlStatusEnum) {
        switch (code) {
            case SUCCESS:
                RunningStatus run1 = new RunningStatus(etlStatusEnum);
                run1.setCode(code);
                run1.setMessage(ResManager.loadKDString("修改成功。", "RunningStatus_1", "epm-epml-business"));
                return run1;
            case 300:
                RunningStatus run2 = new RunningStatus(etlStatusEnum);
                run2.setCode(code);
                run2.setMessage(ResManager.loadKDString("操作成功，状态修改前后一样。", "RunningStatus_2", "epm-epml-business"));
                return run2;
            case 400:
                RunningStatus run3 = new RunningStatus(etlStatusEnum);
                run3.setCode(code);
                run3.setMessage(ResManager.loadKDString("不允许修改。", "RunningStatus_3", "epm-epml-business"));
                return run3;
            default:
                return new RunningStatus(null);
        }
    }

    public ETLStatusEnum getEtlStatus() {
        return etlStatusEnum;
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

    public RunningStatus setMessage(String message) {
        this.message = message;
        return this;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
