/*
 * Maps collection task target types to the lowercase codes stored in tartype, such as voucher or
 * balance.
 */
package kd.epm.epdm.common.enums;

/**
 * 采集任务的目标类型（tartype）
 */
public enum ETLTargetTypeEnum {
    VOUCHER("voucher"),
    BALANCE("balance"),
    CASHFLOW("cashflow"),
    MDDATA("mddata"),
    OTHER("other"),
    MULTIDS("multids"),
    BCMEXT("bcmext"),
    ENTRIES("entries");

    private final String number;

    ETLTargetTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
