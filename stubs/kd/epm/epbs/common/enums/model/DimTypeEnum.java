// Stand-in for the EPM base module's DimTypeEnum: the preset dimension types of a model (stored by constant name).
package kd.epm.epbs.common.enums.model;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public enum DimTypeEnum {
    Entity(new MultiLangEnumBridge("组织", "DimTypeEnum_0", "epm-epbs-common")),
    Account(new MultiLangEnumBridge("科目", "DimTypeEnum_1", "epm-epbs-common")),
    Year(new MultiLangEnumBridge("财年", "DimTypeEnum_2", "epm-epbs-common")),
    Period(new MultiLangEnumBridge("期间", "DimTypeEnum_3", "epm-epbs-common")),
    Scenario(new MultiLangEnumBridge("情景", "DimTypeEnum_4", "epm-epbs-common")),
    Currency(new MultiLangEnumBridge("币种", "DimTypeEnum_5", "epm-epbs-common")),
    Custom(new MultiLangEnumBridge("自定义", "DimTypeEnum_6", "epm-epbs-common"));

    private final MultiLangEnumBridge name;

    DimTypeEnum(MultiLangEnumBridge name) {
        this.name = name;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }

    /** The type of a stored number (any case); Custom when empty or unknown. */
    public static DimTypeEnum getByNumber(String number) {
        for (DimTypeEnum e : values()) {
            if (e.name().equalsIgnoreCase(number)) {
                return e;
            }
        }
        return Custom;
    }
}
