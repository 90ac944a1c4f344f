// Stand-in for the EPM base module's StorageTypeEnum: where an integrated-model storage scheme writes (data table or cube).
package kd.epm.epbs.common.enums.epdm;

public enum StorageTypeEnum {
    TABLE("1"),
    CUBE("2");

    private final String code;

    StorageTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The storage type of a stored code; TABLE when empty or unknown. */
    public static StorageTypeEnum getEnum(String code) {
        for (StorageTypeEnum e : values()) {
            if (e.code.equals(code) || e.name().equalsIgnoreCase(code)) {
                return e;
            }
        }
        return TABLE;
    }
}
