/*
 * Maps collection task statuses and per-run detail states to their stored codes, each with a
 * localized name. Codes 0 to 6 cover the task states, while S, S1 and F mark how a collection run
 * went. getByNumber looks up a code, and getName turns a code into display text.
 */
package kd.epm.epdm.common.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * 采集任务状态（status）与执行记录的详细状态（state）
 */
public enum ETLStatusEnum {
    UnDeployed("0", new MultiLangEnumBridge("未部署", "ETLStatusEnum_0", "epm-epml-common")),
    Deployed("1", new MultiLangEnumBridge("已部署", "ETLStatusEnum_1", "epm-epml-common")),
    ToBeRunning("2", new MultiLangEnumBridge("待执行", "ETLStatusEnum_2", "epm-epml-common")),
    Running("3", new MultiLangEnumBridge("执行中", "ETLStatusEnum_3", "epm-epml-common")),
    RUN_COMPLETE("4", new MultiLangEnumBridge("执行完成", "ETLStatusEnum_4", "epm-epml-common")),
    Stopped("5", new MultiLangEnumBridge("已停止", "ETLStatusEnum_5", "epm-epml-common")),
    Error("6", new MultiLangEnumBridge("执行失败", "ETLStatusEnum_6", "epm-epml-common")),
    RUN_S("S", new MultiLangEnumBridge("采集成功", "ETLStatusEnum_7", "epm-epml-common")),
    RUN_S1("S1", new MultiLangEnumBridge("采集成功，后续处理中", "ETLStatusEnum_8", "epm-epml-common")),
    RUN_F("F", new MultiLangEnumBridge("采集失败", "ETLStatusEnum_9", "epm-epml-common"));

    private final String number;
    private final MultiLangEnumBridge name;

    ETLStatusEnum(String number, MultiLangEnumBridge name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        // Loads the localized text on each call; the static getName(String) overload wraps this in
        // a lookup.
        return name.loadKDString();
    }

    public static ETLStatusEnum getByNumber(String number) {
        for (ETLStatusEnum e : values()) {
            // Comparing from the constant's side means a null code matches nothing and returns
            // null instead of throwing.
            if (e.number.equals(number)) {
                return e;
            }
        }
        return null;
    }

    public static String getName(String number) {
        ETLStatusEnum e = getByNumber(number);
        // Unknown or null codes give an empty string rather than null.
        return e == null ? "" : e.getName();
    }
}
