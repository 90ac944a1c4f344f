// Stand-in for the EPM base module's MDDimTypeEnum: how a multidimensional model field acts (dimension, extended, measure).
package kd.epm.epbs.common.enums.model;

public enum MDDimTypeEnum {
    NORMAL("1"),
    EXDEND("2"),
    MEASURE("3");

    private final String type;

    MDDimTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /** The kind of a stored type; NORMAL when empty or unknown. */
    public static MDDimTypeEnum getByType(String type) {
        for (MDDimTypeEnum e : values()) {
            if (e.type.equals(type) || e.name().equalsIgnoreCase(type)) {
                return e;
            }
        }
        return NORMAL;
    }
}
