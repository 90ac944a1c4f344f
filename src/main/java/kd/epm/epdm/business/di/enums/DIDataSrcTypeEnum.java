/*
 * Lists the data source types, each with a number, a localized label and a string value ("2" or
 * "6").
 */
package kd.epm.epdm.business.di.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public enum DIDataSrcTypeEnum {
    // 自定义数据表
    CurSysTable("CurSysTable", new MultiLangEnumBridge("自定义数据表", "EPDMDIDataSrcTypeEnum_2", "epm-epml-business"), "2"),
    // EPM数据管理
    EpmModelAdptor("EpmModel", new MultiLangEnumBridge("EPM数据管理", "EPDMDIDataSrcTypeEnum_6", "epm-epml-business"), "6");

    private String number;
    private MultiLangEnumBridge name;
    private String value;

    DIDataSrcTypeEnum(String number, MultiLangEnumBridge name, String value) {
        this.number = number;
        this.name = name;
        this.value = value;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Loads the label through the bridge on every call, so the text depends on the language active
     * when called.
     */
    public String getName() {
        return name.loadKDString();
    }

    public String getValue() {
        return value;
    }


}
