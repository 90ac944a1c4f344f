/*
 * Maps the open and closed data states of a period setting to stored codes 1 and 0.
 */
package kd.epm.epdm.common.enums;

/**
 * 期间设置的数据状态（datastatus）
 */
public enum PeriodDatastatusEnum {
    OPEN("1"),
    CLOSE("0");

    private final String code;

    PeriodDatastatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
