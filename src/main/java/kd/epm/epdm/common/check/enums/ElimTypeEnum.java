/*
 * Elimination basis, stored as a digit code.
 */
package kd.epm.epdm.common.check.enums;

/**
 * 抵销方式（elimtype）：按发生额（交易）或按余额
 */
public enum ElimTypeEnum {
    BALANCE("0"),
    TRANSACTION("1");

    private final String code;

    ElimTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Exact match on the code. Null or an unknown code falls back to BALANCE, never null.
     */
    public static ElimTypeEnum getByCode(String code) {
        for (ElimTypeEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return BALANCE;
    }
}
