/*
 * Names the databases an import scheme can target, and resolves stored text to a constant with the
 * local database as the fallback.
 */
package kd.epm.epdm.common.enums;

/**
 * 导入方案的目标库类型（databaselinktype，逗号分隔）
 */
public enum ImportDBTypeEnum {
    SELF("self"),
    KD_CLICKHOUSE("kd_clickhouse");

    private final String number;

    ImportDBTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /**
     * 按编码或枚举名取，未知时为本库
     */
    public static ImportDBTypeEnum getBy(String value) {
        if (value != null) {
            // Quotes are removed and case is ignored, so a quoted "kd_clickhouse" item still
            // resolves to KD_CLICKHOUSE.
            String v = value.trim().replace("\"", "");
            for (ImportDBTypeEnum e : values()) {
                if (e.number.equalsIgnoreCase(v) || e.name().equalsIgnoreCase(v)) {
                    return e;
                }
            }
        }
        // Null or unknown values give SELF.
        return SELF;
    }
}
