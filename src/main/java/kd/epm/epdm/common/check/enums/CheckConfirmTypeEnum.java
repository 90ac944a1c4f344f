/*
 * How a check record was verified, with a stored code and a localized display name.
 */
package kd.epm.epdm.common.check.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * 对账记录的核对方式（confirmtype）
 */
public enum CheckConfirmTypeEnum {
    unCheck("0", new MultiLangEnumBridge("未核对", "CheckConfirmTypeEnum_0", "epm-epml-common")),
    autoCheck("1", new MultiLangEnumBridge("自动核对", "CheckConfirmTypeEnum_1", "epm-epml-common")),
    manualCheck("2", new MultiLangEnumBridge("手工核对", "CheckConfirmTypeEnum_2", "epm-epml-common"));

    private final String code;
    private final MultiLangEnumBridge name;

    CheckConfirmTypeEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    /**
     * Resolved through the bridge on each call, so the text follows the current language.
     */
    public String getName() {
        return name.loadKDString();
    }

    /**
     * Null or an unknown code falls back to unCheck, never null.
     */
    public static CheckConfirmTypeEnum getByCode(String code) {
        for (CheckConfirmTypeEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return unCheck;
    }

    /**
     * 按显示名取（页面数据里是名称）；也接受编码
     */
    public static CheckConfirmTypeEnum getByName(String name) {
        // Compares against names in the current language first. Text that matches no name goes to
        // getByCode, so "2" gives manualCheck. Null or unmatched text gives unCheck.
        for (CheckConfirmTypeEnum e : values()) {
            if (e.getName().equals(name)) {
                return e;
            }
        }
        return getByCode(name);
    }
}
