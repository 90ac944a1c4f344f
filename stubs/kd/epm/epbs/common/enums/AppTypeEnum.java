// Stand-in for the EPM base module's AppTypeEnum: the EPM applications with their app number, app id, cloud and name.
package kd.epm.epbs.common.enums;

import kd.bos.dataentity.entity.LocaleString;

public enum AppTypeEnum {
    EPBS("epbs", "epbs", "epm", "EPM基础服务"),
    EPDM("epdm", "epdm", "epm", "EPM数据管理"),
    EPML("epml", "epml", "epm", "EPM管理会计"),
    EB("eb", "eb", "epm", "预算管理"),
    BGMD("bgmd", "bgmd", "epm", "预算建模"),
    EMR("emr", "emr", "epm", "经营管理报告"),
    CM("cm", "bcm", "fi", "合并报表"),
    RPT("rpt", "rpt", "fi", "报表");

    private final String appNum;
    private final String appId;
    private final String coludNum;
    private final String desc;

    AppTypeEnum(String appNum, String appId, String coludNum, String desc) {
        this.appNum = appNum;
        this.appId = appId;
        this.coludNum = coludNum;
        this.desc = desc;
    }

    public String getAppNum() {
        return appNum;
    }

    public String getAppId() {
        return appId;
    }

    public String getColudNum() {
        return coludNum;
    }

    public String getDesc() {
        return desc;
    }

    public LocaleString getDescWithLocale() {
        return new LocaleString(desc);
    }

    /** The application of an app number (or app id / constant name); null when unknown. */
    public static AppTypeEnum getEnumByAppnum(String appNum) {
        if (appNum == null) {
            return null;
        }
        for (AppTypeEnum type : values()) {
            if (type.appNum.equalsIgnoreCase(appNum) || type.name().equalsIgnoreCase(appNum)) {
                return type;
            }
        }
        for (AppTypeEnum type : values()) {
            if (type.appId.equalsIgnoreCase(appNum)) {
                return type;
            }
        }
        return null;
    }

    /** Whether the app number belongs to the consolidation family (consolidation and its reports). */
    public static boolean isCMApp(String appNum) {
        AppTypeEnum type = getEnumByAppnum(appNum);
        return type == CM || type == RPT;
    }
}
