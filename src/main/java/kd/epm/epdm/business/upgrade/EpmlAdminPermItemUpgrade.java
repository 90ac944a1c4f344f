/*
 * Runs two permission steps for one fixed role in order: the EPML model-role permission item
 * upgrade, then appending EPBS permission items to that function role.
 */
package kd.epm.epdm.business.upgrade;

import kd.epm.epbs.business.permission.funcPerm.EpbsFuncPermHelper;
import kd.epm.epbs.common.IUpgrade;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.EpbsOperationResult;

public  class EpmlAdminPermItemUpgrade implements IUpgrade {



    public EpbsOperationResult excute() {

        String roleId = "5BOD6TU2N5MY";

        EpbsFuncPermHelper.upgradeModelRolePermItem(AppTypeEnum.EPML,roleId);

        EpbsFuncPermHelper.appendEbpsPermItem2FuncRole(roleId);

        return new EpbsOperationResult();

    }


}
