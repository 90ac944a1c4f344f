// Stand-in for the EPBS business data permission handler: rows of the business entity are permitted when a permission set grants
// them (for the context's access type) or when the current user created them; administrators, and users no set applies to, may see all.
package kd.epm.epbs.business.permission.data.context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.permission.bean.PermCollectionResult;
import kd.epm.epbs.business.permission.bean.PermQfilterResult;
import kd.epm.epbs.business.permission.data.helper.DataPermCacheHelper;
import kd.epm.epbs.common.cache.permset.bean.MatchPermSetItem;

public class BizDataPerm2CreatorHandler<T extends BizPermContext> implements IBizPermHandler {

    protected T _ctx;
    private String creatorField;

    @SuppressWarnings("unchecked")
    @Override
    public void init(BizPermContext context) {
        this._ctx = (T) context;
    }

    protected String getFormId() {
        return _ctx.getBizNum();
    }

    protected String getCreatorField() {
        return creatorField != null ? creatorField : "creator";
    }

    public void setCreatorField(String creatorField) {
        this.creatorField = creatorField;
    }

    protected Collection<MatchPermSetItem> hitSets() {
        Collection<MatchPermSetItem> items = _ctx.getAuthSetCache().hitBiz(getFormId());
        return items == null ? new ArrayList<>() : items;
    }

    protected boolean hasAllPerm() {
        return _ctx.isAdmin() || hitSets().isEmpty();
    }

    @Override
    public PermCollectionResult getBizIds(Collection<Long> ids) {
        return formCollection(hasAllPerm(), ids);
    }

    @Override
    public PermQfilterResult getQfilter(Object srcCols) {
        return formatQfilter(hasAllPerm(), srcCols);
    }

    /** All rows when hasAllPerm, else the user's own rows and the granted ones; srcCols (ids) narrows the result. */
    protected PermQfilterResult formatQfilter(boolean hasAllPerm, Object srcCols) {
        QFilter qf;
        if (hasAllPerm) {
            qf = new QFilter("1", "=", 1);
        } else {
            qf = new QFilter(getCreatorField(), "=", RequestContext.get().getCurrUserId());
            Set<Long> granted = DataPermCacheHelper.grantedIds(_ctx, hitSets());
            if (!granted.isEmpty()) {
                qf = qf.or(new QFilter("id", "in", granted));
            }
        }
        if (srcCols instanceof Collection) {
            qf = new QFilter("id", "in", srcCols).and(qf);
        }
        return new PermQfilterResult(hasAllPerm, qf);
    }

    protected PermCollectionResult formCollection(boolean hasAllPerm, Collection srcCols) {
        if (hasAllPerm) {
            return new PermCollectionResult(true, srcCols == null ? null : new ArrayList<Long>(srcCols));
        }
        List<Long> rows = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(getFormId(), "id", formatQfilter(false, srcCols).qFilter().toArray())) {
            rows.add(row.getLong("id"));
        }
        return new PermCollectionResult(rows);
    }
}
