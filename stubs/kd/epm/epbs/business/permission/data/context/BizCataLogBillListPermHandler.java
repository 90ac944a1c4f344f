// Stand-in for the EPBS permission handler of a catalog tree with a bill list: the bills (templates) of permitted catalogs that the
// user may see: all for administrators and users no permission set applies to, else the bills the sets grant.
package kd.epm.epbs.business.permission.data.context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.permission.bean.PermCollectionResult;
import kd.epm.epbs.business.permission.bean.PermQfilterResult;
import kd.epm.epbs.business.permission.data.helper.DataPermCacheHelper;
import kd.epm.epbs.common.cache.permset.bean.MatchPermSetItem;

public class BizCataLogBillListPermHandler<T extends BizTreeListPermContext> implements IBizPermHandler {

    protected T _ctx;
    private final String catalogFormId;
    private final String billFormId;
    private String refField = "catalog";

    public BizCataLogBillListPermHandler(String catalogFormId, String billFormId) {
        this.catalogFormId = catalogFormId;
        this.billFormId = billFormId;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void init(BizPermContext context) {
        this._ctx = (T) context;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setRefField(String refField) {
        this.refField = refField;
    }

    protected String getSelectFieldsFromBillList() {
        return "id," + refField;
    }

    protected Collection<MatchPermSetItem> hitSets() {
        Collection<MatchPermSetItem> items = _ctx.getAuthSetCache().hitBiz(_ctx.getBizNum());
        return items == null ? new ArrayList<>() : items;
    }

    protected boolean hasAllPerm() {
        return _ctx.isAdmin() || hitSets().isEmpty();
    }

    /** The bills the user's permission sets grant; null when they grant none. */
    protected QFilter createListPermQf() {
        Set<Long> granted = DataPermCacheHelper.grantedIds(_ctx, hitSets());
        return granted.isEmpty() ? null : new QFilter("id", "in", granted);
    }

    /** An extra restriction of the bill list by model; null for none. */
    protected QFilter getModelQfilter(String formId) {
        return null;
    }

    /** The bills in the catalogs (all when cateIds is null) that both filters let through. */
    protected QFilter getTemplateQFilterByCateIds$(QFilter catePermQFilter, Collection cateIds, QFilter tplPermQFilter) {
        QFilter qf = cateIds == null ? new QFilter("1", "=", 1) : new QFilter(refField, "in", cateIds);
        if (catePermQFilter != null) {
            qf = qf.and(catePermQFilter);
        }
        if (tplPermQFilter != null) {
            qf = qf.and(tplPermQFilter);
        }
        return qf;
    }

    protected PermCollectionResult getTemplateList(boolean hasAllPerm, Collection cateIds) {
        if (hasAllPerm && cateIds == null) {
            return new PermCollectionResult(true, null);
        }
        QFilter qf = getTemplateQFilterByCateIds$(null, cateIds, hasAllPerm ? null : createListPermQf());
        if (!hasAllPerm && qf == null) {
            return new PermCollectionResult(new ArrayList<>());
        }
        QFilter model = getModelQfilter(billFormId);
        if (model != null) {
            qf = qf.and(model);
        }
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(billFormId, getSelectFieldsFromBillList(), qf.toArray())) {
            ids.add(row.getLong("id"));
        }
        return new PermCollectionResult(hasAllPerm, ids);
    }

    /** The permitted bills of the catalogs (all catalogs when null); the collection is null when every bill is permitted. */
    public PermCollectionResult templateList(Collection<Long> cateIds) {
        return getTemplateList(hasAllPerm(), cateIds);
    }

    @Override
    public PermCollectionResult getBizIds(Collection<Long> ids) {
        PermCollectionResult all = getTemplateList(hasAllPerm(), null);
        if (ids == null || all.getCollection() == null) {
            return all.getCollection() == null ? new PermCollectionResult(true, ids) : all;
        }
        List<Long> kept = new ArrayList<>(ids);
        kept.retainAll(all.getCollection());
        return new PermCollectionResult(kept);
    }

    @Override
    public PermQfilterResult getQfilter(Object srcCols) {
        boolean all = hasAllPerm();
        QFilter qf = all ? null : createListPermQf();
        if (!all && qf == null) {
            qf = new QFilter("id", "in", new ArrayList<Long>());
        }
        return new PermQfilterResult(all, qf);
    }
}
