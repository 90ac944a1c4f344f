// Stand-in for the Cosmic platform's ValidateResultCollection: the validation results of an operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResultCollection {
    private final List<ValidateResult> validateErrors = new ArrayList<>();

    public void addValidateError(String validatorKey, ValidateResult result) {
        validateErrors.add(result);
    }

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        List<OperateErrorInfo> all = new ArrayList<>();
        validateErrors.forEach(v -> all.addAll(v.getAllErrorInfo()));
        return all;
    }

    public boolean isSuccess() {
        return validateErrors.stream().allMatch(ValidateResult::isSuccess);
    }
}
