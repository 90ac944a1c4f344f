/*
 * Defines three quota statuses keyed by codes 1 to 3, each with a localized name loaded on every
 * getName call; no lookup by code is provided.
 */
package kd.epm.epdm.business.quota.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * 指标状态
 */
public enum QuotaStatusEnum {
    QUOTA_STATUS_1("1", new MultiLangEnumBridge("待发布", "QuotaStatusEnum_1", "epm-epml-common")),
    QUOTA_STATUS_2("2", new MultiLangEnumBridge("已发布", "QuotaStatusEnum_2", "epm-epml-common")),
    QUOTA_STATUS_3("3", new MultiLangEnumBridge("已作废", "QuotaStatusEnum_3", "epm-epml-common"));

    QuotaStatusEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    private String code;
    private volatile MultiLangEnumBridge name;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name.loadKDString();
    }
}
