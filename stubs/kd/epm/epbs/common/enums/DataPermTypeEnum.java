// Stand-in for the EPM base module's DataPermTypeEnum: the data permission levels asked for (read, write, read-write, manage).
package kd.epm.epbs.common.enums;

public enum DataPermTypeEnum {
    ONLY_READ("1"),
    WRITE("2"),
    READ_WRITE("3"),
    MANAGE("4");

    private final String code;

    DataPermTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
