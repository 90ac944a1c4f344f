/*
 * Distinguishes header, line and system preset fields, which are stored by constant name.
 */
package kd.epm.epdm.common.enums;

/**
 * 预置字段的类型：表头、分录行、系统字段，以枚举名保存
 */
public enum DataModelPresetFieldTypeEnum {
    Title,
    Line,
    IT
}
