/*
 * Evaluates data model permissions on the relational model permission service, taking its items
 * from the data model auth set cache. Each instance wires its own DataModelPermHandler, which
 * keeps fields and qf across handle calls, and DataModelPermHelper creates a new service for each
 * lookup.
 */
package kd.epm.epdm.business.dataperm;

import java.util.Collection;
import java.util.List;

import kd.epm.epbs.business.permission.data.context.IPermContext;
import kd.epm.epbs.business.permission.data.handler.IRefModelHandler;
import kd.epm.epbs.business.permission.data.service.RelationalModelPermService;
import kd.epm.epbs.common.cache.model.epdm.EpdmDataModelCacheHelper;
import kd.epm.epbs.common.cache.permset.EpdmAuthSetBeanCache;
import kd.epm.epbs.common.cache.permset.bean.RefModelItem;
import kd.epm.epbs.common.cache.permset.bean.RefModelPermBean;
import kd.epm.epdm.business.dataperm.context.EpdmPermContext;

public class DataModelPermSerivce<R> extends RelationalModelPermService {
    public DataModelPermSerivce() {
        this(new DataModelPermHandler());
    }

    public DataModelPermSerivce(IRefModelHandler handler) {
        super(handler);
    }

    /**
     * A new EpdmPermContext is built on every call.
     */
    public RefModelPermBean<R> get(Long refModelId) {
        return get(new EpdmPermContext(), refModelId);
    }

    @Override
    public List<RefModelItem> hitRefModelSet(IPermContext _ctx, Collection refModelIds) {
        // The cached auth set is cast to EpdmAuthSetBeanCache before the ref model items for the
        // given ids are read, so it must be of that type.
        EpdmAuthSetBeanCache authSet = (EpdmAuthSetBeanCache) EpdmDataModelCacheHelper.get().getAuthSet();
        return authSet.getRefModelItems(refModelIds);
    }

}
