/*
 * Elimination report type, stored as "0" or "1".
 */
package kd.epm.epdm.common.check.enums;

/**
 * 抵销记录的报表类型（reporttype）
 */
public enum ElimReportTypeEnum {
    SUMMARY("0"),
    DETAIL("1");

    private final String type;

    ElimReportTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
