package kd.epm.epdm.common.enums;

/**
 * 预置字段的标签
 */
public enum DataModelPresetLabelEnum {
    SYS("0"),
    DIM("1"),
    METRIC("2");

    private final String value;

    DataModelPresetLabelEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
