/*
 * Builds list-permission filters for catalog and bill lists. On top of the inherited permission
 * rules, these filters also let the current user see rows they created. The creator field named in
 * creatorKey is added to the selected columns and OR-ed into both the list filter and the template
 * filter, so setCreatorIdKey has to run before any of them are built.
 */
package kd.epm.epdm.business.dataperm.context;

import java.util.Collection;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.permission.bean.PermCollectionResult;
import kd.epm.epbs.business.permission.data.context.BizCataLogBillListPermHandler;
import kd.epm.epbs.business.permission.data.context.BizTreeListPermContext;

public class EpdmBizCataLogBillListPermHandler<T extends BizTreeListPermContext> extends BizCataLogBillListPermHandler {

    /**
     * Field holding the creator id; each filter method below reads it at call time, so a later
     * setCreatorIdKey call changes all of them.
     */
    private String creatorKey = "creator_id";

    public EpdmBizCataLogBillListPermHandler(String catalogFormId, String billFormId) {
        super(catalogFormId, billFormId);
    }

    @Override
    protected String getSelectFieldsFromBillList() {
        // Adds the creator column so each loaded row carries the field that the creator condition
        // tests.
        return super.getSelectFieldsFromBillList() + "," + creatorKey;
    }

    @Override
    protected QFilter createListPermQf() {
        QFilter qf = super.createListPermQf();
        // A null parent filter means no permission rule was produced, so the creator test becomes
        // the whole filter; otherwise it widens the parent filter with OR.
        if (qf == null) {
            qf = new QFilter(this.creatorKey, "=", RequestContext.get().getCurrUserId());

        } else {
            qf.or(this.creatorKey, "=", RequestContext.get().getCurrUserId());
        }
        return qf;
    }

    @Override
    protected QFilter getTemplateQFilterByCateIds$(QFilter catePermQFilter, Collection cateIds, QFilter tplPermQFilter) {
        // Widens the template filter the same way before the parent combines it with the category
        // filter and ids.
        if (tplPermQFilter != null) {
            tplPermQFilter.or(this.creatorKey, "=", RequestContext.get().getCurrUserId());
        } else {
            tplPermQFilter = new QFilter(this.creatorKey, "=", RequestContext.get().getCurrUserId());
        }
        return super.getTemplateQFilterByCateIds$(catePermQFilter, cateIds, tplPermQFilter);
    }

    protected QFilter getModelQfilter(String formId) {
        // Ignores formId and returns a constant 1 = 1 condition, which places no limit on rows.
        return new QFilter("1", "=", 1);
    }

    public void setCreatorIdKey(String creatorKey) {
        this.creatorKey = creatorKey;
    }

    /**
     * epdm 业务模型的有权根节点获取
     *
     * @param hasAllPerm
     * @param cateIds
     * @return TemplateList result.
     */
    @Override
    protected PermCollectionResult getTemplateList(boolean hasAllPerm, Collection cateIds) {

        // For the epdm_datamodel form with full permission, returns a full-access result with a
        // null collection, skipping the parent lookup and cateIds.
        if (hasAllPerm && "epdm_datamodel".equals(getBillFormId())) {
            return new PermCollectionResult(true, null);
        }
        return super.getTemplateList(hasAllPerm, cateIds);
    }
}
