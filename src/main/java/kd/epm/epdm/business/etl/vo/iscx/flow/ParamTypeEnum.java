/*
 * Maps raw parameter type names onto a fixed set of types through getByName.
 */
package kd.epm.epdm.business.etl.vo.iscx.flow;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public enum ParamTypeEnum {
    STRING("string", "varchar"),
    DATETIME("datetime", "date", "time"),
    BOOLEAN("boolean"),
    DECIMAL("decimal", "bigdecimal"),
    INTEGER("integer", "int", "int8"),
    LONG("long", "int16", "bigint"),
    ENUM("ENUM"),
    STRUCT("STRUCT"),
    DOUBLE("double", "float"),
    UNKNOWN("unknown");

    private final List<String> names;
    private final String number;

    ParamTypeEnum(String number, String... names) {
        this.names = Arrays.asList(names);
        this.number = number;
    }

    /**
     * Scans the constants in declaration order and returns the first one whose number equals the
     * input exactly or whose alias list holds the lower-cased input; null or no match gives
     * UNKNOWN. For example, "INT" lower-cases to "int" and returns INTEGER, but "Boolean" returns
     * UNKNOWN, because the number check is case-sensitive and BOOLEAN has no aliases.
     */
    public static ParamTypeEnum getByName(String name) {
        if (null == name)
            return UNKNOWN;
        for (ParamTypeEnum type : ParamTypeEnum.values()) {
            if (type.getNumber().equals(name) || type.getNames().contains(name.toLowerCase(Locale.ROOT))) {
                return type;
            }
        }
        return UNKNOWN;
    }

    public List<String> getNames() {
        return names;
    }

    public String getNumber() {
        return number;
    }
}
