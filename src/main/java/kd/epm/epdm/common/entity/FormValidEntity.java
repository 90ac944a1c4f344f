/*
 * Accumulates a pass flag and a newline-separated reason text for a form check.
 */
package kd.epm.epdm.common.entity;

/**
 * 表单校验结果：是否通过及未通过的原因
 */
public class FormValidEntity {

    /**
     * Defaults to false, so a check counts as failed until setTrue(true) is called.
     */
    private boolean isTrue;
    private final StringBuilder message = new StringBuilder();

    public boolean isTrue() {
        return isTrue;
    }

    public void setTrue(boolean isTrue) {
        this.isTrue = isTrue;
    }

    public FormValidEntity append(String msg) {
        if (msg != null) {
            // The separator goes only between messages, so appending a then b yields "a\nb" with
            // no leading newline; null messages are skipped.
            if (message.length() > 0) {
                message.append('\n');
            }
            message.append(msg);
        }
        return this;
    }

    public String getMessage() {
        return message.toString();
    }
}
