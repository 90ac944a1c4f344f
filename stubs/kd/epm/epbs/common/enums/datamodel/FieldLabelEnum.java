// Stand-in for the EPM base module's FieldLabelEnum: where a data model field sits (bill head, line, other), stored in its type.
package kd.epm.epbs.common.enums.datamodel;

public enum FieldLabelEnum {
    HEAD("Head", "表头"),
    LINE("Line", "分录"),
    OTHER("Other", "其他");

    private final String value;
    private final String name;

    FieldLabelEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /** The label of a shown name (or its stored value, any case); null when unknown. */
    public static FieldLabelEnum getEnumByName(String name) {
        if (name == null) {
            return null;
        }
        String key = name.trim();
        for (FieldLabelEnum e : values()) {
            if (e.name.equals(key) || e.value.equalsIgnoreCase(key)) {
                return e;
            }
        }
        return null;
    }
}
