// Stand-in for the EPBS base module's EpbsOperationResult: outcome of a cross-app service call (success, message, data).
package kd.epm.epbs.common.util;

import java.io.Serializable;

public class EpbsOperationResult<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success = true;
    private String msg;
    private String errorCode;
    private T data;

    public EpbsOperationResult() {
    }

    public static <T> EpbsOperationResult<T> success(T data) {
        EpbsOperationResult<T> r = new EpbsOperationResult<>();
        r.setData(data);
        return r;
    }

    public static <T> EpbsOperationResult<T> fail(String errorCode, String msg) {
        EpbsOperationResult<T> r = new EpbsOperationResult<>();
        r.setSuccess(false);
        r.setErrorCode(errorCode);
        r.setMsg(msg);
        return r;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
