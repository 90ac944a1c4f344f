/*
 * Configures an F7 parameter context for the check-scenario entity and resolves which scenario ids
 * the user may use. getEffectiveModelIds builds a read-write permission context around
 * SceneDataPerm2CreatorHandler, so the ids are limited to enabled scenarios, and genQFilter turns
 * those ids into a query filter.
 */
package kd.epm.epdm.business.check.model.scene;

import java.util.Collection;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.bd.F7ParamContext;
import kd.epm.epbs.business.permission.admin.AppTypeAdminContext;
import kd.epm.epbs.business.permission.admin.BizAdminHelper;
import kd.epm.epbs.business.permission.data.context.BizPermContext;
import kd.epm.epbs.business.permission.data.context.IBizPermContext;
import kd.epm.epbs.business.permission.data.helper.BizDataPermHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epdm.business.dataperm.context.EpmlPermContext;

public class SceneF7ParamContext extends F7ParamContext {

    /**
     * The app number and entity number are fixed here, so every instance targets
     * epml_checkscenario.
     */
    public SceneF7ParamContext() {
        super();
        this.setSrcAppNum(AppTypeEnum.EPML.getAppNum());
        this.setModelEntityNumber("epml_checkscenario");
    }

    /**
     * 获取有限方案(有权限的方案)
     *
     */
    @Deprecated
    public Collection<Long> getLimitedModelIds() {
        return BizAdminHelper.getAdminIds(new AppTypeAdminContext(AppTypeEnum.EPML));
    }

    /**
     * 获取有效方案
     */
    public Collection<Long> getEffectiveModelIds() {
        BizPermContext permContext = new EpmlPermContext(DataPermTypeEnum.READ_WRITE);
        permContext.setHandler(new SceneDataPerm2CreatorHandler());
        return BizDataPermHelper.getBizIds((IBizPermContext) permContext, null).getCollection();
    }

    /**
     * 生成有效方案 qfilter
     *
     */
    public QFilter genQFilter() {
        Collection<Long> ids = getEffectiveModelIds();
        // A null collection yields a constant 1 = 1 condition, so no id restriction is applied; an
        // empty collection still yields an in filter.
        if (ids == null) {
            return new QFilter("1", "=", 1);
        } else {
            return new QFilter("id", "in", ids);
        }
    }

}
