/*
 * Lists insert, delete and save on the integration entity model. Each has a localized label and an
 * operation code that gains a prefix for ClickHouse.
 */
package kd.epm.epdm.common.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * 集成实体模型的操作
 */
public enum DataModelEntityOpeEnum {
    _INSERT("insert", new MultiLangEnumBridge("新增", "DataModelEntityOpeEnum_0", "epm-epml-common")),
    _DELETE("delete", new MultiLangEnumBridge("删除", "DataModelEntityOpeEnum_1", "epm-epml-common")),
    _SAVE("save", new MultiLangEnumBridge("保存", "DataModelEntityOpeEnum_2", "epm-epml-common"));

    /** ClickHouse 上的操作编码前缀 */
    private static final String CK_PREFIX = "ck_";

    private final String number;
    private final MultiLangEnumBridge label;

    DataModelEntityOpeEnum(String number, MultiLangEnumBridge label) {
        this.number = number;
        this.label = label;
    }

    public String getNumber(boolean isClickHouse) {
        // For ClickHouse the prefix is prepended, so _SAVE gives ck_save; otherwise it gives save.
        return isClickHouse ? CK_PREFIX + number : number;
    }

    public String getLabel() {
        // The label is loaded through the bridge on each call.
        return label.loadKDString();
    }
}
