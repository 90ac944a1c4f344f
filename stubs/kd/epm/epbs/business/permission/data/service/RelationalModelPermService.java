// Stand-in for the EPBS permission service of referenced models: applies the user's grants on a model through the handler.
// Administrators and users without grants on the model are not restricted (no field result, no filter).
package kd.epm.epbs.business.permission.data.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.epm.epbs.business.permission.data.context.IPermContext;
import kd.epm.epbs.business.permission.data.handler.IRefModelHandler;
import kd.epm.epbs.common.cache.permset.AuthSetBeanCache;
import kd.epm.epbs.common.cache.permset.EpdmAuthSetBeanCache;
import kd.epm.epbs.common.cache.permset.bean.RefModelItem;
import kd.epm.epbs.common.cache.permset.bean.RefModelPermBean;
import kd.epm.epbs.common.cache.permset.bean.RefModelPermValItem;

public class RelationalModelPermService<R> {

    private final IRefModelHandler<R> handler;

    public RelationalModelPermService(IRefModelHandler<R> handler) {
        this.handler = handler;
    }

    public RefModelPermBean<R> get(IPermContext context, Long refModelId) {
        RefModelPermBean<R> bean = new RefModelPermBean<>();
        if (refModelId == null || context.isAdmin()) {
            return bean;
        }
        List<RefModelItem> items = hitRefModelSet(context, Collections.singletonList(refModelId));
        if (items == null || items.isEmpty()) {
            return bean;
        }
        handler.init(context, refModelId);
        for (RefModelItem item : items) {
            for (RefModelPermValItem val : item.getValItems()) {
                handler.handle(val);
            }
        }
        bean.setHiddenFields(handler.getFields());
        bean.setQFilter(handler.getQFilter());
        return bean;
    }

    /** The grants on the models that apply to the context's user. */
    public List<RefModelItem> hitRefModelSet(IPermContext context, Collection refModelIds) {
        AuthSetBeanCache authSet = context.getAuthSetCache();
        return authSet instanceof EpdmAuthSetBeanCache ? ((EpdmAuthSetBeanCache) authSet).getRefModelItems(refModelIds) : new ArrayList<>();
    }
}
