// Stand-in for the EPM base module's StatusEnum: enable state as stored in "enable" fields.
package kd.epm.epbs.common.enums.status;

public enum StatusEnum {
    DISABLE("0"),
    ENABLE("1");

    private final String code;

    StatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
