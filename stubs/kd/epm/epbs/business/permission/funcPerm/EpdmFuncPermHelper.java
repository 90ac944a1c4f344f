// Stand-in for the EPDM function permission helper: whether the current user administers EPDM.
package kd.epm.epbs.business.permission.funcPerm;

import kd.epm.epbs.business.permission.admin.BizAdminHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;

public class EpdmFuncPermHelper {

    public static boolean hasEpdmAdminPerm() {
        return BizAdminHelper.isAdmin(AppTypeEnum.EPDM);
    }
}
