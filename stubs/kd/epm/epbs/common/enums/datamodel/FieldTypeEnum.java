// Stand-in for the EPM base module's FieldTypeEnum: the role of a data model field (dimension, metric, system), stored in its label.
package kd.epm.epbs.common.enums.datamodel;

public enum FieldTypeEnum {
    DIMENSION("1", "维度"),
    METRIC("2", "度量"),
    SYSTEM("3", "系统");

    private final String value;
    private final String name;

    FieldTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /** The role of a shown name (or its stored value); null when unknown. */
    public static FieldTypeEnum getEnumByName(String name) {
        if (name == null) {
            return null;
        }
        String key = name.trim();
        for (FieldTypeEnum e : values()) {
            if (e.name.equals(key) || e.value.equals(key)) {
                return e;
            }
        }
        return null;
    }
}
