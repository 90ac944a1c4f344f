// Stand-in for the EPM base module's DbFieldDateTypeEnum: data types of a data model's table column, by the stored number.
package kd.epm.epbs.common.enums;

public enum DbFieldDateTypeEnum {
    VARCHAR("varchar"),
    INTEGER("integer"),
    LONG("long"),
    DECIMAL("decimal"),
    BIGDECIMAL("bigdecimal"),
    DATETIME("datetime"),
    BOOLEAN("boolean");

    private final String number;

    DbFieldDateTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public static DbFieldDateTypeEnum getByNumber(String number) {
        if (number == null) {
            return null;
        }
        for (DbFieldDateTypeEnum e : values()) {
            if (e.number.equalsIgnoreCase(number)) {
                return e;
            }
        }
        return null;
    }
}
