// Stand-in for the EPBS administrator context of an app.
package kd.epm.epbs.business.permission.admin;

import kd.epm.epbs.common.enums.AppTypeEnum;

public class AppTypeAdminContext {

    private final AppTypeEnum appType;

    public AppTypeAdminContext(AppTypeEnum appType) {
        this.appType = appType;
    }

    public AppTypeEnum getAppType() {
        return appType;
    }
}
