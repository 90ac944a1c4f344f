/*
 * Collects the error and tip messages of one run, so callers can chain addError, addTip and append
 * calls and later read copies of the messages or a single joined text. Both lists are
 * synchronized, so several threads may add to one result. Success means there are no errors,
 * whatever tips exist.
 */
package kd.epm.epdm.common.check.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 对账、余额、折算、抵销、导出的执行结果：错误与提示信息
 */
public class CheckResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Synchronized wrappers let concurrent workers add messages; the adders drop null messages
     * before they reach these lists.
     */
    private final List<String> errors = Collections.synchronizedList(new ArrayList<>(4));
    private final List<String> tips = Collections.synchronizedList(new ArrayList<>(4));

    public static CheckResult of() {
        return new CheckResult();
    }

    public CheckResult addError(String error) {
        if (error != null) {
            errors.add(error);
        }
        return this;
    }

    public CheckResult addTip(String tip) {
        if (tip != null) {
            tips.add(tip);
        }
        return this;
    }

    /**
     * 合并另一次执行的结果
     */
    public CheckResult append(CheckResult other) {
        // Skipping itself keeps a result from doubling its own messages, and the other result's
        // getters hand over copies taken under that result's own locks.
        if (other != null && other != this) {
            errors.addAll(other.getErrors());
            tips.addAll(other.getTips());
        }
        return this;
    }

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public List<String> getErrors() {
        // Copying iterates the list, so the wrapper's lock must be held; callers get a snapshot
        // they may change freely.
        synchronized (errors) {
            return new ArrayList<>(errors);
        }
    }

    public List<String> getTips() {
        synchronized (tips) {
            return new ArrayList<>(tips);
        }
    }

    /**
     * 全部信息，错误在前，逐行
     */
    public String getMessageText() {
        // Because getErrors returns a new list, adding the tips to it leaves the stored errors
        // untouched; for example, errors [a] and tips [b] give "a\nb".
        List<String> all = getErrors();
        all.addAll(getTips());
        return String.join("\n", all);
    }

    @Override
    public String toString() {
        return getMessageText();
    }
}
