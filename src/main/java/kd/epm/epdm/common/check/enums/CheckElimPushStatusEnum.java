/*
 * Push progress of an elimination record, with a stored digit code and a localized name.
 */
package kd.epm.epdm.common.check.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * 抵销记录的推送状态（pushstatus）
 */
public enum CheckElimPushStatusEnum {
    UNPUSH("0", new MultiLangEnumBridge("未推送", "CheckElimPushStatusEnum_0", "epm-epml-common")),
    PUSHRUNNING("1", new MultiLangEnumBridge("推送中", "CheckElimPushStatusEnum_1", "epm-epml-common")),
    PUSHED("2", new MultiLangEnumBridge("已推送", "CheckElimPushStatusEnum_2", "epm-epml-common")),
    PUSHERROR("3", new MultiLangEnumBridge("推送失败", "CheckElimPushStatusEnum_3", "epm-epml-common"));

    private final String status;
    private final MultiLangEnumBridge name;

    CheckElimPushStatusEnum(String status, MultiLangEnumBridge name) {
        this.status = status;
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Loaded through the bridge on each call, so the text follows the current language.
     */
    public String getName() {
        return name.loadKDString();
    }

    /**
     * Exact match on the digit code. Null or an unknown code is treated as UNPUSH, never null.
     */
    public static CheckElimPushStatusEnum getByStatus(String status) {
        for (CheckElimPushStatusEnum e : values()) {
            if (e.status.equals(status)) {
                return e;
            }
        }
        return UNPUSH;
    }
}
