// Stand-in for the EPM SDK's EpmResult: a service call's status code, message and data.
package kd.sdk.epm.service;

import java.io.Serializable;

public class EpmResult<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private int code;
    private String message;
    private T data;

    public EpmResult() {
    }

    public EpmResult(int code, T data) {
        this.code = code;
        this.data = data;
    }

    public EpmResult(int code, String message, T data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }

    public boolean isSuccess() {
        return code == 200;
    }
}
