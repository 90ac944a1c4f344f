// Stand-in for the EPM base module's AppModelEnum: per application (by AppTypeEnum name) the report type its open API expects.
package kd.epm.epbs.common.enums;

public enum AppModelEnum {
    EMR("EMR"),
    CM("CM"),
    RPT("RPT"),
    BGMD("BGMD");

    private final String reportType;

    AppModelEnum(String reportType) {
        this.reportType = reportType;
    }

    public String getReportType() {
        return reportType;
    }

    public static AppModelEnum getByNumber(String number) {
        for (AppModelEnum e : values()) {
            if (e.name().equalsIgnoreCase(number)) {
                return e;
            }
        }
        return null;
    }
}
