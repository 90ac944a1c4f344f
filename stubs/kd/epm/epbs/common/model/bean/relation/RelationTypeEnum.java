// Stand-in for the EPM base module's RelationTypeEnum: what an extended field's values refer to (base data or free values).
package kd.epm.epbs.common.model.bean.relation;

public enum RelationTypeEnum {
    NONE("0"),
    BASICDATA("1");

    private final String code;

    RelationTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The relation of a stored code; NONE when empty or unknown. */
    public static RelationTypeEnum getByCode(String code) {
        for (RelationTypeEnum e : values()) {
            if (e.code.equals(code) || e.name().equalsIgnoreCase(code)) {
                return e;
            }
        }
        return NONE;
    }
}
