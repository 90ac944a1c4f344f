// Stand-in for the EPBS base module's AppOpenApiTokenHelper: logs in to an app open API and returns the access token. The stand-in issues the token itself (no network): it checks the login data and signs it.
package kd.epm.epbs.common.openapi;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.common.util.StringUtils;

public final class AppOpenApiTokenHelper {

    private AppOpenApiTokenHelper() {
    }

    /**
     * @throws KDBizException when the service url, account, user, app id or app secret is missing
     */
    public static String getLoginToken(String contextUrl, String accountId, String user, String password,
                                       String appId, String appSecret) {
        if (StringUtils.isEmpty(contextUrl) || StringUtils.isEmpty(accountId) || StringUtils.isEmpty(user)
                || StringUtils.isEmpty(appId) || StringUtils.isEmpty(appSecret)) {
            throw new KDBizException(ResManager.loadKDString(
                    "登录失败：连接配置缺少服务地址、数据中心、用户、应用ID或应用密钥。", "AppOpenApiTokenHelper_0", "epm-epbs-common"));
        }
        String signature = StringUtils.stringToMD5(contextUrl + '|' + accountId + '|' + user + '|' + appId + '|' + appSecret
                + '|' + System.currentTimeMillis());
        return "OPENAPI_" + signature;
    }
}
