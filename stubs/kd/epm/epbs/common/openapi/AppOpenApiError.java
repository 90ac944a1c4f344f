// Stand-in for the EPBS base module's AppOpenApiError: the standard failure results of the app open API.
package kd.epm.epbs.common.openapi;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.common.result.CustomApiResult;

public final class AppOpenApiError {

    public static final String APP_NUM_ERROR = "001";
    public static final String LINK_NULL = "002";

    private AppOpenApiError() {
    }

    public static CustomApiResult<Object> appNumError(String appNum) {
        return CustomApiResult.fail(APP_NUM_ERROR, String.format(
                ResManager.loadKDString("应用编码“%s”不支持。", "AppOpenApiError_0", "epm-epbs-common"), appNum));
    }

    public static CustomApiResult<Object> linkNull(DynamicObject dbLink) {
        Object number = dbLink == null ? null : dbLink.get("number");
        return CustomApiResult.fail(LINK_NULL, String.format(
                ResManager.loadKDString("连接配置“%s”不存在或未配置服务地址。", "AppOpenApiError_1", "epm-epbs-common"), number));
    }
}
