/*
 * Scenario check mode; only the code is exposed, with no reverse lookup.
 */
package kd.epm.epdm.common.check.enums;

/**
 * 对账场景的对账方式（checktype："0" 明细，"1" 余额）
 */
public enum CheckTypeEnum {
    DETAIL("0"),
    BALANCE("1");

    private final String code;

    CheckTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
