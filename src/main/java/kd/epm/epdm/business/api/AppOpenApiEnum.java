/*
 * Maps each app type to the two OpenAPI paths used to query its OLAP data and its dimensions. It
 * also resolves an entry from an app type or a name, which AppOpenApiHelper uses to pick a helper
 * subclass and the path to call.
 */
package kd.epm.epdm.business.api;

import kd.epm.epbs.common.enums.AppTypeEnum;

public enum AppOpenApiEnum {

    EMR(AppTypeEnum.EMR, "/v2/emr/olap/queryOlapDatas", "/v2/emr/dimension/queryDims"),
    CM(AppTypeEnum.CM, "/v2/cm/olap/queryOlapDatas", "/app/cm/dimensionInfo"),
    /**
     * RPT reuses the CM paths. CM is declared above, so its fields are already set here.
     */
    RPT(AppTypeEnum.RPT, CM.queryOlapDatas, CM.queryDims),
    BGMD(AppTypeEnum.BGMD, "/v2/bgmd/shrek/query", "/v2/bgmd/dimension/query"),
    ;
    private AppTypeEnum appType;

    /**
     *  查询数据
     */
    private String queryOlapDatas;
    /**
     * 查询维度
     */
    private String queryDims;

    AppOpenApiEnum(AppTypeEnum appType, String queryOlapDatas, String queryDims) {
        this.appType = appType;
        this.queryOlapDatas = queryOlapDatas;
        this.queryDims = queryDims;
    }


    public static AppOpenApiEnum getByName(AppTypeEnum appType) {
        if (null == appType) {
            return null;
        }
        return getByName(appType.name());
    }

    /**
     * Matches the constant name case-insensitively; a null or unknown name yields null.
     */
    public static AppOpenApiEnum getByName(String name) {
        AppOpenApiEnum result = null;
        for (AppOpenApiEnum v : values()) {
            if(v.name().equalsIgnoreCase(name)) {
                result = v;
            }
        }
        return result;
    }


    public AppTypeEnum getAppType() {
        return appType;
    }

    public String getQueryOlapDatas() {
        return queryOlapDatas;
    }

    public String getQueryDims() {
        return queryDims;
    }
}
