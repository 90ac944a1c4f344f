// Stand-in for the EPBS dispatch utilities: the app id an app's services are deployed under.
package kd.epm.epbs.business.utils;

import kd.epm.epbs.common.enums.AppTypeEnum;

public class DispatchUtils {

    public static String getAppRoute(String appNum) {
        AppTypeEnum app = AppTypeEnum.getEnumByAppnum(appNum);
        return app == null ? appNum : app.getAppId();
    }
}
