/*
 * Ways to settle a difference amount, keyed by a stored digit code.
 */
package kd.epm.epdm.common.check.enums;

/**
 * 差异类型的差额调整方式（blancetype）
 */
public enum CheckBlanceTypeEnum {
    UNKNOWN("0"),
    MAX("1"),
    MIN("2"),
    ABS_MAX("3"),
    ABS_MIN("4");

    private final String balanceType;

    CheckBlanceTypeEnum(String balanceType) {
        this.balanceType = balanceType;
    }

    public String getBalanceType() {
        return balanceType;
    }

    /**
     * Exact, case-sensitive match. Null or any unlisted code yields UNKNOWN instead of null.
     */
    public static CheckBlanceTypeEnum getByBalanceType(String balanceType) {
        for (CheckBlanceTypeEnum e : values()) {
            if (e.balanceType.equals(balanceType)) {
                return e;
            }
        }
        return UNKNOWN;
    }
}
