// Stand-in for the EPBS rule scope member kinds: a dimension member, or a condition on a field.
package kd.epm.epbs.business.rules.enums;

public enum ScopeMemberTypeEnum {
    MEMBER("member"),
    FIELD("field");

    private final String type;

    ScopeMemberTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
