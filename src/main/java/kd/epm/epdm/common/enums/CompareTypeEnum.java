/*
 * Maps the comparison operators saved in filter rows to enum constants and back.
 */
package kd.epm.epdm.common.enums;

/**
 * 过滤比较符：值为过滤行里保存的比较符
 */
public enum CompareTypeEnum {
    EQ("="),
    NEQ("<>"),
    GT(">"),
    GTE(">="),
    LE("<"),
    LTE("<="),
    IN("in"),
    NOT_IN("not in"),
    CONTAINS("like"),
    NOT_CONTAINS("not like"),
    STARTS_WITH("starts with"),
    NOT_STARTS_WITH("not starts with"),
    ENDS_WITH("ends with"),
    NOT_ENDS_WITH("not ends with"),
    IS_NULL("is null"),
    IS_NOT_NULL("is not null");

    private final String value;

    CompareTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 按比较符或枚举名取比较类型，未知时按等于处理
     */
    public static CompareTypeEnum get(String compare) {
        if (compare == null) {
            return EQ;
        }
        String c = compare.trim();
        // != is accepted as an alias of <>, since no constant stores that spelling.
        if ("!=".equals(c)) {
            return NEQ;
        }
        // Both the operator and the constant name match ignoring case, so "LIKE" and "contains"
        // both give CONTAINS.
        for (CompareTypeEnum e : values()) {
            if (e.value.equalsIgnoreCase(c) || e.name().equalsIgnoreCase(c)) {
                return e;
            }
        }
        // Null and unknown text fall back to EQ instead of failing.
        return EQ;
    }
}
