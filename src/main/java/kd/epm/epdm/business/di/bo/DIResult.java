/*
 * Outcome of saving an integration configuration. The success flag, code and message are fixed in
 * the constructor; the error map is the only part that changes afterwards.
 */
package kd.epm.epdm.business.di.bo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 集成配置保存结果
 */
public class DIResult {

    /**
     * String forms of the two outcomes, for callers that report the result as text.
     */
    public static final String OP_SUCCESS = "success";
    public static final String OP_FAIL = "fail";

    private final boolean success;
    private final String code;
    private final String message;
    // 目标成员不存在的映射：映射编码 -> 成员编码
    private final Map<String, List<String>> errorTarNum = new HashMap<>(16);

    public DIResult(boolean success, String code, String message) {
        this.success = success;
        this.code = code;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The map is created empty with every result and returned live, so callers record missing
     * target members by putting into it; toString prints its current contents.
     */
    public Map<String, List<String>> getErrorTarNum() {
        return errorTarNum;
    }

    @Override
    public String toString() {
        return "DIResult{success=" + success + ", code=" + code + ", message=" + message + ", errorTarNum=" + errorTarNum + "}";
    }
}
