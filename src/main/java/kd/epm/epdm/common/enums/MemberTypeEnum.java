/*
 * Tells whether a clearing scope is chosen by member or by property.
 */
package kd.epm.epdm.common.enums;

/**
 * 清数范围的成员类型（scopetype）
 */
public enum MemberTypeEnum {
    MEMBER("1"),
    PROPERTY("2");

    private final String code;

    MemberTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * 是否按成员取范围；未设置时按成员
     */
    public static boolean isMemberType(String type) {
        // Null, blank, "1" or "member" in any case all count as member, so only other values, such
        // as "2", return false.
        return type == null || type.trim().isEmpty() || MEMBER.code.equals(type.trim())
                || MEMBER.name().equalsIgnoreCase(type.trim());
    }
}
