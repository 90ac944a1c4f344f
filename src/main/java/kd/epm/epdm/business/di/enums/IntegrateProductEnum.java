/*
 * Lists the integration products, each with a string number, a localized label and an integer
 * index. getEnumByNumber maps a stored number back to a constant. The indexes run 1 to 6 in
 * declaration order.
 */
package kd.epm.epdm.business.di.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public enum IntegrateProductEnum {
    NGProduct("NG", new MultiLangEnumBridge("金蝶星瀚报表", "EPDMIntegrateProductEnum_0", "epm-epml-business"), 1),
    DIMIDProduct("DI_MID", new MultiLangEnumBridge("集成优化中间表", "EPDMIntegrateProductEnum_14", "epm-epml-business"), 2),
    DIMIDEXProduct("DI_MID_EX", new MultiLangEnumBridge("集成优化拓展中间表", "EPDMIntegrateProductEnum_15", "epm-epml-business"), 3),
    DIMIDEXBcmProduct("DI_MID_EX_BCM", new MultiLangEnumBridge("合并拓展中间表", "EPDMIntegrateProductEnum_16", "epm-epml-business"), 4),
    DIMIDEntriesProduct("DI_MID_ENTRIES", new MultiLangEnumBridge("分录集成中间表", "EPDMIntegrateProductEnum_17", "epm-epml-business"), 5),
    DITableProduct("DI_TABLE", new MultiLangEnumBridge("数据表", "EPDMIntegrateProductEnum_18", "epm-epml-business"), 6);

    private String number;

    private MultiLangEnumBridge name;

    private int index;

    IntegrateProductEnum(String number, MultiLangEnumBridge name, int index) {
        this.number = number;
        this.name = name;
        this.index = index;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Loads the label on every call rather than caching it, so it follows the language in effect.
     */
    public String getName() {
        return name.loadKDString();
    }

    public int getIndex() {
        return index;
    }

    /**
     * Case-sensitive exact match, so "DI_TABLE" returns DITableProduct while "di_table" or null
     * returns null.
     */
    public static IntegrateProductEnum getEnumByNumber(String number) {
        for (IntegrateProductEnum dt : IntegrateProductEnum.values()) {
            if (dt.getNumber().equals(number)) {
                return dt;
            }
        }
        return null;
    }
}
