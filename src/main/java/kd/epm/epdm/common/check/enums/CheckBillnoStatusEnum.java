/*
 * Enabled state of a check scenario or elimination scheme, stored as "1" or "0".
 */
package kd.epm.epdm.common.check.enums;

/**
 * 对账场景、抵销方案的启用状态（billstatus）
 */
public enum CheckBillnoStatusEnum {
    EABLE("1"),
    UNEABLE("0");

    private final String status;

    CheckBillnoStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
