/*
 * Lists the import modes: merge with code "1" and replace with code "2". Each has a localized
 * label, which getName and getNameByCode both load from the bridge.
 */
package kd.epm.epdm.business.di.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public enum ISImpModeEnum {

    MERGEIMPORT("1", new MultiLangEnumBridge("合并模式", "EPDMISImpModeEnum_3", "epm-epml-business")),
    REPLACEIMPORT("2", new MultiLangEnumBridge("替换模式", "EPDMISImpModeEnum_4", "epm-epml-business"));

    private String code;
    private MultiLangEnumBridge bridge;

    ISImpModeEnum(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    public String getCode() {
        return code;
    }

    public MultiLangEnumBridge getBridge() {
        return bridge;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /**
     * Exact code match; null, or any code other than "1" and "2", returns null rather than
     * throwing.
     */
    public static String getNameByCode(String code) {
        for (ISImpModeEnum impModeEnum : values()) {
            if (impModeEnum.getCode().equals(code)) {
                return impModeEnum.getBridge().loadKDString();
            }
        }
        return null;
    }


}
