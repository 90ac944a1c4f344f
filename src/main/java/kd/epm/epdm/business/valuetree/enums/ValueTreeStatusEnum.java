/*
 * Lists the two value-tree status codes, "1" and "2", each paired with a multilingual label.
 */
package kd.epm.epdm.business.valuetree.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * Define value tree status
 */
public enum ValueTreeStatusEnum {

    VALUETREE_STATUS_1("1", new MultiLangEnumBridge("暂存", "ValueTreeStatusEnum_1", "epm-epml-common")),

    VALUETREE_STATUS_2("2", new MultiLangEnumBridge("已发布", "ValueTreeStatusEnum_2", "epm-epml-common")),

    ;



    private String code;

    private volatile MultiLangEnumBridge name;


    ValueTreeStatusEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;

    }

    public String getCode() {
        return code;
    }

    /**
     * The label is resolved through the bridge on every call rather than cached as text.
     */
    public String getName() {
        return name.loadKDString();
    }
}
