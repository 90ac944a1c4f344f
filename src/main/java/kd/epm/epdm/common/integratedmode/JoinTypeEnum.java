/*
 * Join types, each mapped to a lowercase code that matches its SQL join keyword.
 */
package kd.epm.epdm.common.integratedmode;

/**
 * 关联方式
 */
public enum JoinTypeEnum {
    Inner("inner"),
    Left("left"),
    Right("right"),
    Full("full");

    private final String code;

    JoinTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
