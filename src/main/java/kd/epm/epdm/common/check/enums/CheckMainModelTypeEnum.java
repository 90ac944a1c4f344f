/*
 * The business models of a check scenario, referred to by constant only.
 */
package kd.epm.epdm.common.check.enums;

/**
 * 对账场景下的业务模型：凭证、对账明细、对账汇总、余额、抵销
 */
public enum CheckMainModelTypeEnum {
    VOURCHER,
    CHECKDETAIL,
    CHECKSUM,
    BALANCE,
    ELIMINATE
}
