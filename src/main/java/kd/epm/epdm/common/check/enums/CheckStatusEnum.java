/*
 * Confirmation state of a check record, with a stored code and a localized name.
 */
package kd.epm.epdm.common.check.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * 对账记录的确认状态（checkstatus）
 */
public enum CheckStatusEnum {
    unConfirm("0", new MultiLangEnumBridge("未确认", "CheckStatusEnum_0", "epm-epml-common")),
    confirm("1", new MultiLangEnumBridge("已确认", "CheckStatusEnum_1", "epm-epml-common")),
    halfConfirm("2", new MultiLangEnumBridge("部分确认", "CheckStatusEnum_2", "epm-epml-common"));

    private final String code;
    private final MultiLangEnumBridge name;

    CheckStatusEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * Null or an unknown code falls back to unConfirm, never null.
     */
    public static CheckStatusEnum getByCode(String code) {
        for (CheckStatusEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return unConfirm;
    }

    /**
     * 按显示名取（页面数据里是名称）；也接受编码
     */
    public static CheckStatusEnum getByName(String name) {
        // Matches the display name in the current language, then falls back to the code. For
        // example, "1" gives confirm, and null or unmatched text gives unConfirm.
        for (CheckStatusEnum e : values()) {
            if (e.getName().equals(name)) {
                return e;
            }
        }
        return getByCode(name);
    }
}
