/*
 * Translates data model column types into integration entity field types. Several model types
 * share one target; for example, varchar and text both map to string.
 */
package kd.epm.epdm.common.enums;

import java.util.Locale;

/**
 * 数据模型字段类型与集成实体模型字段类型的对应
 */
public enum DataModelEntityDataTypeEnum {
    VARCHAR("varchar", "string"),
    TEXT("text", "string"),
    INTEGER("integer", "int"),
    LONG("long", "long"),
    BIGINT("bigint", "long"),
    DECIMAL("decimal", "decimal"),
    BIGDECIMAL("bigdecimal", "decimal"),
    DATETIME("datetime", "datetime"),
    DATE("date", "date"),
    BOOLEAN("boolean", "boolean");

    private final String epdmType;
    private final String iscxType;

    DataModelEntityDataTypeEnum(String epdmType, String iscxType) {
        this.epdmType = epdmType;
        this.iscxType = iscxType;
    }

    public String getEpdmType() {
        return epdmType;
    }

    public String getIscxType() {
        return iscxType;
    }

    /**
     * 数据模型字段类型转换为集成实体模型字段类型，未知类型按字符串
     */
    public static String epdmToIscxType(String epdmType) {
        if (epdmType == null) {
            return VARCHAR.iscxType;
        }
        // Trimming and lowercasing with Locale.ROOT let " DECIMAL " match decimal without
        // locale-specific case rules.
        String type = epdmType.trim().toLowerCase(Locale.ROOT);
        for (DataModelEntityDataTypeEnum e : values()) {
            if (e.epdmType.equals(type)) {
                return e.iscxType;
            }
        }
        // Null and unknown types both map to string, so "json" yields string.
        return VARCHAR.iscxType;
    }
}
