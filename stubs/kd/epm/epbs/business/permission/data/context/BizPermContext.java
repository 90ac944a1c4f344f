// Stand-in for the EPBS business data permission context: app, model, business entity, access type, custom parameters and handler.
package kd.epm.epbs.business.permission.data.context;

import kd.epm.epbs.business.permission.admin.BizAdminHelper;
import kd.epm.epbs.common.cache.permset.AuthSetBeanCache;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.DataPermTypeEnum;

public class BizPermContext implements IBizPermContext {

    private final AppTypeEnum appType;
    private final Long modelId;
    private String bizNum;
    private final DataPermTypeEnum dataPermType;
    private Object customParam;
    private IBizPermHandler handler;

    public BizPermContext(AppTypeEnum appType, Long modelId, String bizNum, DataPermTypeEnum dataPermType) {
        this.appType = appType;
        this.modelId = modelId;
        this.bizNum = bizNum;
        this.dataPermType = dataPermType;
    }

    @Override
    public Long getModelId() {
        return modelId;
    }

    @Override
    public String getBizNum() {
        return bizNum;
    }

    public void setBizNum(String bizNum) {
        this.bizNum = bizNum;
    }

    @Override
    public DataPermTypeEnum getDataPermType() {
        return dataPermType;
    }

    @Override
    public Object getCustomParam() {
        return customParam;
    }

    public void setCustomParam(Object customParam) {
        this.customParam = customParam;
    }

    /** Administrators of the app may do everything. */
    @Override
    public boolean isAdmin() {
        return BizAdminHelper.isAdmin(appType);
    }

    @Override
    public AuthSetBeanCache getAuthSetCache() {
        return new AuthSetBeanCache(modelId);
    }

    public void setHandler(IBizPermHandler handler) {
        this.handler = handler;
        if (handler != null) {
            handler.init(this);
        }
    }

    /** The handler applying the permissions; by default business data permissions plus the creator's own rows. */
    @Override
    public IBizPermHandler getBizHandler() {
        if (handler == null) {
            setHandler(new BizDataPerm2CreatorHandler<BizPermContext>());
        }
        return handler;
    }
}
