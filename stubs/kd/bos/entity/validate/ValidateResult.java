// Stand-in for the Cosmic platform's ValidateResult: the messages and passed pks of one validation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResult {
    private String message;
    private final List<OperateErrorInfo> errorInfos = new ArrayList<>();
    private final List<Object> successPkIds = new ArrayList<>();

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void addErrorInfo(OperateErrorInfo errorInfo) {
        errorInfos.add(errorInfo);
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return errorInfos;
    }

    public void addSuccessPkId(Object pk) {
        successPkIds.add(pk);
    }

    public boolean isSuccess() {
        return errorInfos.stream().noneMatch(e -> e.getLevel() == ErrorLevel.Error || e.getLevel() == ErrorLevel.FatalError);
    }
}
