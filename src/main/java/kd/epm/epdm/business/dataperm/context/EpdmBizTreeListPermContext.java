/*
 * Permission context for EPDM business tree lists. Admin status comes from EpdmFuncPermHelper and
 * the authorization set from the EpdmDataModelCacheHelper cache, while setDefaultHandler installs
 * the creator-aware catalog/bill handler.
 */
package kd.epm.epdm.business.dataperm.context;

import kd.epm.epbs.business.permission.data.context.BizTreeListPermContext;
import kd.epm.epbs.business.permission.funcPerm.EpdmFuncPermHelper;
import kd.epm.epbs.common.cache.model.epdm.EpdmDataModelCacheHelper;
import kd.epm.epbs.common.cache.permset.AuthSetBeanCache;
import kd.epm.epbs.common.enums.DataPermTypeEnum;

public class EpdmBizTreeListPermContext extends BizTreeListPermContext {


    public EpdmBizTreeListPermContext(String bizNum, DataPermTypeEnum dataPermType) {
        // Passes the same fixed long constant that EpdmPermContext gives its parent.
        super(2002574111513845493L, bizNum, dataPermType);
    }

    /**
     * 用于判断当前用户是否为管理员
     * 如果编写了业务应用专属管理员则在此处进行判断
     */
    public boolean isAdmin() {
        return EpdmFuncPermHelper.hasEpdmAdminPerm();
    }

    public AuthSetBeanCache getAuthSetCache() {
        return EpdmDataModelCacheHelper.get().getAuthSet();
    }

    public void setDefaultHandler(String cataLogFormId, String listFormId) {
        // Builds a new handler on every call from the two form ids given.
        super.setHandler(new EpdmBizCataLogBillListPermHandler<BizTreeListPermContext>(cataLogFormId, listFormId));
    }
}
