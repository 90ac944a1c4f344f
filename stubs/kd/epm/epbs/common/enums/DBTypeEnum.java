// Stand-in for the EPM base module's DBTypeEnum: database kinds of a data link (isc_database_link.database_type).
package kd.epm.epbs.common.enums;

public enum DBTypeEnum {
    SELF("self"),
    CURRENTDB("currentdb"),
    MYSQL("MySQL"),
    ORACLE("Oracle"),
    SQLSERVER("SQLServer"),
    POSTGRESQL("PostgreSQL"),
    KD_CLICKHOUSE("KD_ClickHouse");

    private final String value;

    DBTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The kind of a stored database_type (value or constant name, any case); null when unknown. */
    public static DBTypeEnum getBy(String type) {
        if (type == null) {
            return null;
        }
        for (DBTypeEnum e : values()) {
            if (e.value.equalsIgnoreCase(type) || e.name().equalsIgnoreCase(type)) {
                return e;
            }
        }
        return null;
    }

    public static boolean exists(String type) {
        return getBy(type) != null;
    }
}
