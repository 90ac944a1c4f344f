// Stand-in for the EPM base module's EventTypeEnum: kinds of data events recorded for trace (I2: written by data integration).
package kd.epm.epbs.common.enums;

public enum EventTypeEnum {
    I2("I2");

    private final String code;

    EventTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
