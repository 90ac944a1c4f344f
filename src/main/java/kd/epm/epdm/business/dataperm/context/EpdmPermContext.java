/*
 * Read-write EPDM permission context whose isAdmin result comes from
 * EpdmFuncPermHelper.hasEpdmAdminPerm.
 */
package kd.epm.epdm.business.dataperm.context;

import kd.epm.epbs.business.permission.data.context.EpbsPermContext;
import kd.epm.epbs.business.permission.funcPerm.EpdmFuncPermHelper;
import kd.epm.epbs.common.enums.DataPermTypeEnum;

public class EpdmPermContext extends EpbsPermContext {

    public EpdmPermContext() {
        // The access type is fixed to READ_WRITE; callers cannot choose another.
        super(2002574111513845493L, DataPermTypeEnum.READ_WRITE);
    }

    /**
     * 用于判断当前用户是否为管理员
     * 如果编写了业务应用专属管理员则在此处进行判断
     */
    public boolean isAdmin() {
        return EpdmFuncPermHelper.hasEpdmAdminPerm();
    }
}
