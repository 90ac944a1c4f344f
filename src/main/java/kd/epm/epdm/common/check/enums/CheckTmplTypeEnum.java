/*
 * Check template types stored as digit codes "1" to "3".
 */
package kd.epm.epdm.common.check.enums;

/**
 * 对账模板类型（checktype）：内部往来、现金流量、内部交易
 */
public enum CheckTmplTypeEnum {
    intr("1"),
    cash("2"),
    deal("3");

    private final String code;

    CheckTmplTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Accepts the digit code or the exact constant name, so "2" and "cash" both give cash.
     * Anything else, including null, gives intr.
     */
    public static CheckTmplTypeEnum getByCode(String code) {
        for (CheckTmplTypeEnum e : values()) {
            if (e.code.equals(code) || e.name().equals(code)) {
                return e;
            }
        }
        return intr;
    }
}
