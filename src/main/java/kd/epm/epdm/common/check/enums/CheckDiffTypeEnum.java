/*
 * Preset difference types; each code is also the number of the matching difference-type base-data
 * record.
 */
package kd.epm.epdm.common.check.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * 预置的对账差异类型（epml_checkdifftype 的编码）
 */
public enum CheckDiffTypeEnum {
    /**
     * Each code is spelled exactly like its constant name, so name() and getCode() agree.
     */
    rateDiff("rateDiff", new MultiLangEnumBridge("汇率差异", "CheckDiffTypeEnum_0", "epm-epml-common")),
    timeDiff("timeDiff", new MultiLangEnumBridge("时间性差异", "CheckDiffTypeEnum_1", "epm-epml-common")),
    otherDiff("otherDiff", new MultiLangEnumBridge("其他差异", "CheckDiffTypeEnum_2", "epm-epml-common"));

    private final String code;
    private final MultiLangEnumBridge bridge;

    CheckDiffTypeEnum(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    public String getCode() {
        return code;
    }

    public MultiLangEnumBridge getBridge() {
        return bridge;
    }
}
