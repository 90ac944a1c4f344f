/*
 * Names the kinds of reconciliation report as plain enum constants with no stored codes.
 */
package kd.epm.epdm.common.check.enums;

/**
 * 对账报表类型
 */
public enum ReportType {
    checkSumReport,
    checkDetailReport,
    balanceReport,
    elimReport,
    elimDetailReport
}
