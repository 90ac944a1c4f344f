// Stand-in for the EPM base module's MemberDataTypeEnum: the data type a measure member gives its values.
package kd.epm.epbs.common.enums;

public enum MemberDataTypeEnum {
    DEFAULT("0"),
    CURRENCY("1"),
    NUMBER("2"),
    PROPORTION("3"),
    TEXT("4"),
    DATE("5");

    private final String code;

    MemberDataTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static MemberDataTypeEnum getByCode(String code) {
        for (MemberDataTypeEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return DEFAULT;
    }
}
