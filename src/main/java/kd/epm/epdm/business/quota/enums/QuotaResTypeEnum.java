/*
 * Lists the sources a quota can come from, each with a number used as its key, the form id used to
 * edit it, a localized name and an icon file name. get scans values for an exact match on number
 * and returns null for an unknown or null number. Report, API and Quota have an empty form id.
 */
package kd.epm.epdm.business.quota.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * 指标来源
 */
public enum QuotaResTypeEnum {
    Olap("Olap", "epdm_quotaedit_olap", new MultiLangEnumBridge("多维模型", "QuotaResourceTypeEnum_1", "epm-epml-common"), "DataModel.Entity.png"),
    Report("Report", "", new MultiLangEnumBridge("格式化报表", "QuotaResourceTypeEnum_2", "epm-epml-common"), "DataModel.Table.png"),
    DataModel("DataModel", "epdm_quotaedit_dm", new MultiLangEnumBridge("数据模型", "QuotaResourceTypeEnum_3", "epm-epml-common"), "DataModel.Struct.png"),
    SQL("SQL", "epdm_quotaedit_sql", new MultiLangEnumBridge("SQL脚本", "QuotaResourceTypeEnum_4", "epm-epml-common"), "DataModel.Query.png"),
    API("API", "", new MultiLangEnumBridge("数据服务", "QuotaResourceTypeEnum_5", "epm-epml-common"), "DataLoad.WebAPI.png"),
    Quota("Quota", "", new MultiLangEnumBridge("指标", "QuotaResourceTypeEnum_6", "epm-epml-common"), "DataModel.DataComb.png");

    QuotaResTypeEnum(String number, String editFormId, MultiLangEnumBridge name, String iconUrl) {
        this.number = number;
        this.name = name;
        this.editFormId = editFormId;
        this.iconUrl = iconUrl;
    }

    private String number;
    private volatile MultiLangEnumBridge name;

    private String editFormId;
    private String iconUrl;

    public String getNumber() {
        return number;
    }

    public String getName() {
        // Every constant supplies a name, so this call has no null to guard against as the
        // constants stand.
        return name.loadKDString();
    }

    public String getEditFormId() {
        return editFormId;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public static QuotaResTypeEnum get(String number){
        QuotaResTypeEnum[] values = QuotaResTypeEnum.values();
        for(QuotaResTypeEnum type : values){
            // The match is case-sensitive, so "olap" finds nothing.
            if(type.getNumber().equals(number)){
                return type;
            }
        }
        return null;
    }
}
