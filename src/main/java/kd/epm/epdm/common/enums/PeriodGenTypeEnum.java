/*
 * Maps month, week and custom period generation to stored codes 1, 2 and 3.
 */
package kd.epm.epdm.common.enums;

/**
 * 期间的生成方式（generatetype）
 */
public enum PeriodGenTypeEnum {
    Month("1"),
    Week("2"),
    Custom("3");

    private final String code;

    PeriodGenTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
