// Stand-in for the Cosmic platform's CustomApiResult: the result of an open API call (status, error code, message, data; data read from JSON as plain lists and maps).
package kd.bos.openapi.common.result;

import java.io.Serializable;

public class CustomApiResult<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean status;
    private String errorCode;
    private String message;
    private T data;

    public CustomApiResult() {
    }

    public static <T> CustomApiResult<T> success(T data) {
        CustomApiResult<T> r = new CustomApiResult<>();
        r.setStatus(true);
        r.setErrorCode("0");
        r.setData(data);
        return r;
    }

    public static <T> CustomApiResult<T> fail(String errorCode, String message) {
        CustomApiResult<T> r = new CustomApiResult<>();
        r.setStatus(false);
        r.setErrorCode(errorCode);
        r.setMessage(message);
        return r;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    /** Data read from JSON holds plain lists and maps (ArrayList, LinkedHashMap), as the platform's JSON reader gives. */
    @SuppressWarnings("unchecked")
    public void setData(T data) {
        this.data = (T) plain(data);
    }

    private static Object plain(Object value) {
        if (value instanceof com.alibaba.fastjson.JSONArray) {
            java.util.List<Object> list = new java.util.ArrayList<>();
            for (Object o : (com.alibaba.fastjson.JSONArray) value) {
                list.add(plain(o));
            }
            return list;
        }
        if (value instanceof com.alibaba.fastjson.JSONObject) {
            java.util.Map<String, Object> map = new java.util.LinkedHashMap<>();
            ((com.alibaba.fastjson.JSONObject) value).forEach((k, v) -> map.put(k, plain(v)));
            return map;
        }
        return value;
    }
}
