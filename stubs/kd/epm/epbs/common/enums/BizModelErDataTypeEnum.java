// Stand-in for the EPM base module's BizModelErDataTypeEnum: data types of a business model field and their column type.
package kd.epm.epbs.common.enums;

public enum BizModelErDataTypeEnum {
    STRING("string", DbFieldDateTypeEnum.VARCHAR),
    ENUMTP("enum", DbFieldDateTypeEnum.VARCHAR),
    NUMBER("number", DbFieldDateTypeEnum.DECIMAL),
    CURRENCY("currency", DbFieldDateTypeEnum.DECIMAL),
    RATIO("ratio", DbFieldDateTypeEnum.DECIMAL),
    INTEGER("integer", DbFieldDateTypeEnum.INTEGER),
    LONG("long", DbFieldDateTypeEnum.LONG),
    DATETIME("datetime", DbFieldDateTypeEnum.DATETIME);

    private final String number;
    private final DbFieldDateTypeEnum dbFieldDateTypeEnum;

    BizModelErDataTypeEnum(String number, DbFieldDateTypeEnum dbFieldDateTypeEnum) {
        this.number = number;
        this.dbFieldDateTypeEnum = dbFieldDateTypeEnum;
    }

    public String getNumber() {
        return number;
    }

    public DbFieldDateTypeEnum getDbFieldDateTypeEnum() {
        return dbFieldDateTypeEnum;
    }

    public String getDbFieldDateTypeNumber() {
        return dbFieldDateTypeEnum.getNumber();
    }

    /** The type of a stored number (or constant name); STRING when empty or unknown. */
    public static BizModelErDataTypeEnum getByNumber(String number) {
        if (number != null) {
            for (BizModelErDataTypeEnum e : values()) {
                if (e.number.equalsIgnoreCase(number) || e.name().equalsIgnoreCase(number)) {
                    return e;
                }
            }
        }
        return STRING;
    }
}
