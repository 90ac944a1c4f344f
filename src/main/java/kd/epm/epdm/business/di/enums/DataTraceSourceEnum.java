/*
 * Lists the trace sources for integration exports, with string codes "4" and "5". getName returns
 * the localized name bridge unresolved, and the final fields fix each constant's data at
 * construction.
 */
package kd.epm.epdm.business.di.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public enum DataTraceSourceEnum {

    DI_OUTPUT("4", new MultiLangEnumBridge("数据集成导出", "EPDMDataTraceSourceEnum_4", "epm-epml-business")),
    DI_EX_OUTPUT("5", new MultiLangEnumBridge("拓展数据集成导出", "EPDMDataTraceSourceEnum_5", "epm-epml-business"));


    private final String code;

    private final MultiLangEnumBridge name;

    DataTraceSourceEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }

}
