// Stand-in for the EPM base module's FieldDataTypeEnum: data types a data model field can be imported with (shown name, stored value).
package kd.epm.epbs.common.enums.datamodel;

public enum FieldDataTypeEnum {
    VARCHAR("varchar", "文本"),
    TEXT("text", "长文本"),
    INTEGER("integer", "整数"),
    LONG("long", "长整数"),
    DECIMAL("decimal", "小数"),
    DATETIME("datetime", "日期时间"),
    BOOLEAN("boolean", "布尔");

    private final String value;
    private final String name;

    FieldDataTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /** The type of a shown name (or its stored value, any case); null when unknown. */
    public static FieldDataTypeEnum getEnumByName(String name) {
        if (name == null) {
            return null;
        }
        String key = name.trim();
        for (FieldDataTypeEnum e : values()) {
            if (e.name.equals(key) || e.value.equalsIgnoreCase(key)) {
                return e;
            }
        }
        return null;
    }
}
