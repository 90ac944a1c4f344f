/*
 * Maps preset field labels to stored codes: dimension is 1, metric is 2 and system is 3.
 */
package kd.epm.epdm.common.enums;

/**
 * 预置字段的标签（与字段类型一致：1 维度、2 度量、3 系统）
 */
public enum DataModelPresetLabelEnum {
    SYS("3"),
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
